// Stand-in internals: the platform stand-in's session: the open forms, the open confirm, the work in the background and the output.
package standin;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

public final class Host {

    static PrintStream out = System.out;
    static final List<FormView> views = new ArrayList<>();
    static FormView current;
    /** The confirm waiting for an answer: its view, listener and custom value. */
    static Object[] confirm;
    /** Work the platform does in the background (a task of the execution engine), a step at a time. */
    static final Deque<Runnable> background = new ArrayDeque<>();

    private Host() {
    }

    static void reset(PrintStream output) {
        out = output;
        views.clear();
        current = null;
        confirm = null;
        background.clear();
    }

    /** Work to do in the background, after the work queued before it. */
    public static void inBackground(Runnable step) {
        background.add(step);
    }

    /** The next step of the work in the background, if there is any. */
    static void backgroundStep() {
        if (!background.isEmpty()) {
            background.poll().run();
        }
    }

    /** The work in the background runs to its end. */
    static void finishBackground() {
        while (!background.isEmpty()) {
            backgroundStep();
        }
    }

    static void print(String line) {
        out.println(line);
    }

    /** Data sent to a client control: "client: CONTROL METHOD DATA". */
    public static void client(String control, String method, String data) {
        print("client: " + control + " " + method + (data == null ? "" : " " + data));
    }

    /** What the user sees of an exception: a business exception's message, else the exception. */
    static void error(RuntimeException e) {
        print("error: " + (e instanceof KDBizException ? e.getMessage() : e.toString()));
    }

    /**
     * Opens a form as the platform does: builds its model and plug-ins from the metadata, fires
     * preOpenForm (a plug-in may cancel the opening: "cancelled: FORMID MESSAGE"), builds the
     * model on the type a plug-in gives in getEntityType, if one does, then fires initialize,
     * registerListener, afterCreateNewData (or afterLoadData for a stored record), beforeBindData
     * and afterBindData. An exception stops the events and is shown; the form stays open.
     */
    static FormView open(FormShowParameter parameter, FormView parent) {
        Metadata.Form meta = Metadata.form(parameter.getFormId());
        FormView view = "report".equals(meta.kind) ? new ReportView(meta, parameter, parent) : new FormView(meta, parameter, parent);
        addPlugins(view, view.meta.plugins);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            print("cancelled: " + parameter.getFormId() + (preOpen.getCancelMessage() == null ? "" : " " + preOpen.getCancelMessage()));
            return view;
        }
        views.add(view);
        if (parent == null || parameter.getOpenStyle().getShowType() != ShowType.InContainer) {
            current = view;
        }
        print("opened: " + parameter.getFormId() + (parameter.getStatus() == OperationStatus.VIEW ? " (view)" : "")
                + parameter.getCustomParams().entrySet().stream()
                .map(param -> " " + param.getKey() + "=" + Values.format(param.getValue())).collect(Collectors.joining()));
        if (parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null) {
            // a report opened with a query shows the filter it was given
            print("filter: " + ((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems().stream()
                    .map(item -> item.getPropName() + "=" + Values.format(item.getValue())).collect(Collectors.joining(", ")));
        }
        try {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view.model.getDataEntityType());
            view.fire(plugin -> plugin.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                view.model.setType(typeArgs.getNewEntityType());
            }
            EventObject event = new EventObject(view);
            view.fire(AbstractFormPlugin::initialize);
            view.fire(plugin -> plugin.registerListener(event));
            if (parameter.getPkId() != null) {
                DynamicObject stored = Store.load(parameter.getFormId(), parameter.getPkId());
                if (stored == null) {
                    throw new IllegalArgumentException(parameter.getFormId() + " has no row with id " + parameter.getPkId());
                }
                view.model.setDataEntity(stored);
                view.model.setDataLoaded();
                view.fire(plugin -> plugin.afterLoadData(event));
            } else {
                BizDataEventArgs bizData = new BizDataEventArgs();
                view.fire(plugin -> plugin.createNewData(bizData));
                if (bizData.getDataEntity() != null) {
                    view.model.setDataEntity((DynamicObject) bizData.getDataEntity());
                } else {
                    newData(view, parameter);
                }
                view.model.setDataLoaded();
                view.fire(plugin -> plugin.afterCreateNewData(event));
            }
            view.fire(plugin -> plugin.beforeBindData(event));
            view.fire(plugin -> plugin.afterBindData(event));
        } catch (RuntimeException e) {
            error(e);
        }
        return view;
    }

    /**
     * Opens the list of a bill or base entity with its list plug-ins: initialize, registerListener,
     * then the filter container and the rows.
     */
    static ListView openList(ListShowParameter parameter, FormView parent) {
        Metadata.Form meta = Metadata.form(parameter.getBillFormId());
        parameter.setFormId(meta.id);
        ListView view = new ListView(meta, parameter, parent);
        addPlugins(view, meta.listPlugins);
        views.add(view);
        current = view;
        print("opened: list " + meta.id + parameter.getCustomParams().entrySet().stream()
                .map(param -> " " + param.getKey() + "=" + Values.format(param.getValue())).collect(Collectors.joining()));
        try {
            EventObject event = new EventObject(view);
            view.fire(AbstractFormPlugin::initialize);
            view.fire(plugin -> plugin.registerListener(event));
            view.init();
        } catch (RuntimeException e) {
            error(e);
        }
        return view;
    }

    private static void addPlugins(FormView view, List<String> plugins) {
        try {
            for (String plugin : plugins) {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
                instance.setView(view);
                view.plugins.add(instance);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in of " + view.meta.id + ": " + e, e);
        }
    }

    /**
     * A new bill or base data starts saved ("A") and enabled ("1"), with the defaults and the
     * empty entry rows its metadata names; with the custom param copydataid it starts as a copy
     * of that stored row.
     */
    private static void newData(FormView view, FormShowParameter parameter) {
        Object copyId = parameter.getCustomParam("copydataid");
        if (copyId != null) {
            DynamicObject copy = Store.loadOrFail(view.meta.id, copyId);
            clearIds(copy);
            view.model.setDataEntity(copy);
        } else {
            view.meta.entryRows.forEach((entry, rows) -> view.model.batchCreateNewEntryRow(entry, rows));
            view.meta.entryRows.keySet().forEach(entry -> view.model.setEntryCurrentRowIndex(entry, 0));
            view.meta.defaults.forEach((field, value) -> view.model.getDataEntity().set(field, value));
            paramRows(view, parameter);
        }
        if ("bill".equals(view.meta.kind) || "base".equals(view.meta.kind)) {
            DynamicObject data = view.model.getDataEntity();
            for (String[] initial : new String[][] {{"status", "A"}, {"enable", "1"}}) {
                if (data.getDynamicObjectType().getProperty(initial[0]) != null && Values.empty(data.get(initial[0]))) {
                    data.set(initial[0], initial[1]);
                }
            }
        }
    }

    /**
     * A form with paramColumns takes its entry's rows from the custom param named in "rows": a JSON
     * list of maps of column to value; keys that name no column are left out, and so is a map of none.
     */
    private static void paramRows(FormView view, FormShowParameter parameter) {
        Object rows = view.meta.paramColumns == null ? null : parameter.getCustomParam(view.meta.paramColumns.getString("rows"));
        if (rows == null) {
            return;
        }
        for (JSONObject row : JSON.parseArray(rows.toString(), JSONObject.class)) {
            row.keySet().removeIf(column -> view.model.entryOf(column) == null);
            if (!row.isEmpty()) {
                int index = view.model.createNewEntryRow(view.meta.paramColumns.getString("entry"));
                row.forEach((column, value) -> view.model.setValue(column, value, index));
            }
        }
    }

    private static void clearIds(DynamicObject object) {
        object.set("id", 0L);
        for (Object item : object.getDynamicObjectType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if ("entry".equals(property.getFieldType())) {
                object.getDynamicObjectCollection(property.getName()).forEach(Host::clearIds);
            }
        }
    }

    /**
     * Closes a form, and the forms shown inside it; its opener's closedCallBack gets what the form
     * returned, and a form opened from the console prints it.
     */
    static void close(FormView view) {
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(view);
        view.fire(plugin -> plugin.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        views.remove(view);
        views.removeIf(child -> child.parent == view && child.parameter.getOpenStyle().getShowType() == ShowType.InContainer);
        print("closed: " + view.meta.id);
        if (current == view) {
            current = view.parent != null && views.contains(view.parent) ? view.parent
                    : views.isEmpty() ? null : views.get(views.size() - 1);
        }
        CloseCallBack callBack = view.parameter.getCloseCallBack();
        if (callBack != null && view.parent != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
        } else if (view.parent == null && view.returnData != null) {
            print("returned: " + Values.format(view.returnData));
        }
    }

    /** The user answers the open confirm. */
    static void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no message box is open");
        }
        Object[] answered = confirm;
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) answered[1];
        listener.getPlugin().confirmCallBack(
                new MessageBoxClosedEvent(answered[0], listener.getCallBackId(), result, (String) answered[2]));
    }
}

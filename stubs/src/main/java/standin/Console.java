// Stand-in internals: the console host, the start of the project: opens forms by id and plays a user's actions.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.filter.ReportFilter;

/**
 * Reads commands, one a line ('#' starts a comment), from the file named as the first argument or
 * from standard input, and prints what a user would see.
 */
public class Console {

    /** The open picker of a base data field: its view, field, row and the rows offered. */
    private Object[] picker;

    /** A new session: an empty store, no form open, no temp files. */
    public Console(PrintStream out) {
        Store.reset();
        Host.reset(out);
        CacheFactory.reset();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            new Console(out).run(in);
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            execute(line);
        }
    }

    /** Plays one command; what goes wrong is printed as an error, as the user would see it. */
    public void execute(String line) {
        String command = line.trim();
        if (command.isEmpty() || command.startsWith("#")) {
            return;
        }
        Host.print("> " + command);
        try {
            dispatch(tokens(command));
        } catch (RuntimeException e) {
            Host.error(e);
        }
    }

    private void dispatch(List<String> words) {
        String verb = words.get(0);
        if (!"progress".equals(verb)) {
            // the work in the background goes a step on at each progress tick, and is done before any other command
            Host.finishBackground();
        }
        if (Host.current != null && !List.of("load", "open", "list", "form", "show", "style", "data", "cache").contains(verb)) {
            Host.current.registerAgain();
        }
        switch (verb) {
            case "load":
                try {
                    Store.loadFile(Path.of(words.get(1)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "open":
                open(words);
                break;
            case "list":
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setBillFormId(words.get(1));
                customParams(listParameter, words.subList(2, words.size()));
                Host.openList(listParameter, null);
                break;
            case "select":
                list().select(words.subList(1, words.size()));
                break;
            case "filter":
                list().search(words.get(1), "-".equals(words.get(2)) ? List.of() : List.of((Object[]) words.get(2).split(",")));
                break;
            case "pick":
                pick(words.subList(1, words.size()));
                break;
            case "row":
                this.<EntryGrid>control(words.get(1), EntryGrid.class)
                        .selectRows(words.subList(2, words.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "set":
                String value = "-".equals(words.get(2)) ? null : words.get(2);
                Control grid = current().getControl(words.get(1));
                if (grid instanceof FilterGrid) {
                    ((FilterGrid) grid).input(value);
                } else if (words.size() > 3) {
                    String entry = current().model.entryOf(words.get(1));
                    if (entry != null) {
                        current().model.setEntryCurrentRowIndex(entry, Integer.parseInt(words.get(3)));
                    }
                    current().model.setValue(words.get(1), value, Integer.parseInt(words.get(3)));
                } else {
                    current().model.setValue(words.get(1), value);
                }
                break;
            case "click":
                if (words.size() > 2) {
                    String entry = current().model.entryOf(words.get(1));
                    if (entry == null) {
                        throw new IllegalArgumentException(words.get(1) + " is no field of an entry");
                    }
                    this.<EntryGrid>control(entry, EntryGrid.class).fireHyperLinkClick(words.get(1), Integer.parseInt(words.get(2)));
                } else {
                    control(words.get(1)).fireClick();
                }
                break;
            case "progress":
                progress();
                break;
            case "query":
                query();
                break;
            case "event":
                CustomControl custom = control(words.get(1), CustomControl.class);
                CustomEventArgs event = new CustomEventArgs(custom, custom.getKey(), words.get(2), words.size() > 3 ? words.get(3) : null);
                current().fire(plugin -> plugin.customEvent(event));
                break;
            case "node":
                this.<TreeView>control(words.get(1), TreeView.class).fireTreeNodeClick(words.get(2));
                break;
            case "search":
                this.<Search>control(words.get(1), Search.class).fireEnter(words.size() > 2 ? words.get(2) : "");
                break;
            case "scheme":
                scheme(words.get(1));
                break;
            case "attach":
                attach(words.get(1), Path.of(words.get(2)));
                break;
            case "tab":
                this.<Tab>control(words.get(1), Tab.class).fireTabSelected(words.get(2));
                break;
            case "cache":
                Host.print("cache: " + words.get(1) + " = " + Values.format(current().getPageCache().get(words.get(1))));
                break;
            case "f7":
                f7(words.get(1), words.size() > 2 ? Integer.parseInt(words.get(2)) : -1);
                break;
            case "item":
                clickItem(words.get(1), words.get(2));
                break;
            case "op":
                current().invokeOperation(words.get(1));
                break;
            case "yes":
            case "no":
            case "ok":
                Host.answer("ok".equals(verb) ? MessageBoxResult.OK : "yes".equals(verb) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "close":
                current().close();
                break;
            case "form":
                Host.current = Host.views.stream().filter(view -> view.meta.id.equals(words.get(1)))
                        .reduce((first, second) -> second)
                        .orElseThrow(() -> new IllegalArgumentException(words.get(1) + " is not open"));
                break;
            case "show":
                show(current());
                break;
            case "style":
                Host.print("style: " + current().parameter.getOpenStyle().getShowType()
                        + (current().parameter.getCaption() == null ? "" : " caption=" + current().parameter.getCaption()));
                break;
            case "data":
                Store.rows(words.get(1)).forEach(row -> Host.print(Values.format(row)));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    /** open FORMID [pk=ID] [status=addnew|edit|view] [NAME=VALUE ...]; a bill opens with a bill's parameter. */
    private void open(List<String> words) {
        FormShowParameter parameter = "bill".equals(Metadata.form(words.get(1)).kind) ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(words.get(1));
        customParams(parameter, words.subList(2, words.size()));
        Host.open(parameter, null);
    }

    /** [pk=ID] [status=addnew|edit|view] [NAME=VALUE ...]: a value written 11L is a Long, true and false are Booleans. */
    private static void customParams(FormShowParameter parameter, List<String> words) {
        String status = null;
        for (String word : words) {
            int equals = word.indexOf('=');
            String name = word.substring(0, equals);
            String value = word.substring(equals + 1);
            if ("pk".equals(name)) {
                parameter.setPkId(value);
                parameter.setStatus(OperationStatus.EDIT);
            } else if ("status".equals(name)) {
                status = value;
            } else {
                parameter.setCustomParam(name, value.matches("-?\\d+L") ? (Object) Long.valueOf(value.substring(0, value.length() - 1))
                        : "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        if (status != null) {
            parameter.setStatus(OperationStatus.valueOf(status.toUpperCase(Locale.ROOT)));
        }
    }

    /**
     * Opens a picker and prints the rows it offers, or that it was cancelled: of a list's filter
     * field, of a filter grid's base data column, or of a base data field (on a row of its entry).
     */
    private void f7(String field, int row) {
        FormView view = current();
        List<DynamicObject> rows = null;
        boolean found = false;
        if (view instanceof ListView) {
            rows = ((ListView) view).f7(field);
            found = true;
        }
        for (String key : view.meta.controls.keySet()) {
            Control control = view.getControl(key);
            if (!found && control instanceof FilterGrid && ((FilterGrid) control).hasColumn(field)) {
                rows = ((FilterGrid) control).f7(field);
                found = true;
            }
        }
        if (!found && view.getControl(field) instanceof BasedataEdit) {
            String entry = view.model.entryOf(field);
            int index = row >= 0 ? row : entry == null ? 0 : view.model.getEntryCurrentRowIndex(entry);
            rows = ((BasedataEdit) view.getControl(field)).f7(index);
            picker = rows == null ? null : new Object[] {view, field, index, rows};
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException(view.meta.id + " has no picker for " + field);
        }
        if (rows == null) {
            Host.print("f7: " + field + " cancelled");
            return;
        }
        Host.print("f7: " + field + " " + rows.size() + " rows");
        rows.forEach(each -> Host.print("  " + Values.format(each)));
    }

    /**
     * Chooses rows in the open picker of a base data field, which takes them, or in a lookup
     * list, which returns them to its opener.
     */
    @SuppressWarnings("unchecked")
    private void pick(List<String> ids) {
        if (current() instanceof ListView && ((ListShowParameter) current().parameter).isLookUp()) {
            picker = null;
            list().pick(ids);
            return;
        }
        if (picker == null) {
            throw new IllegalStateException("no picker is open");
        }
        Object[] open = picker;
        picker = null;
        for (String id : ids) {
            if (((List<DynamicObject>) open[3]).stream().noneMatch(row -> Values.same(row.getPkValue(), id))) {
                throw new IllegalArgumentException("the picker offers no row " + id);
            }
        }
        FormView view = (FormView) open[0];
        view.model.setValue((String) open[1], String.join(",", ids), (Integer) open[2]);
    }

    /**
     * The client asks the running progress bars of the current form for their progress, after
     * the work in the background has gone one step on: "progress: BAR PERCENT", then the fields
     * the tick changed ("FIELD = VALUE").
     */
    private void progress() {
        FormView view = current();
        Host.backgroundStep();
        List<ProgressBar> bars = view.meta.controls.keySet().stream().map(view::getControl)
                .filter(control -> control instanceof ProgressBar && ((ProgressBar) control).isStarted())
                .map(control -> (ProgressBar) control).collect(Collectors.toList());
        if (bars.isEmpty()) {
            throw new IllegalStateException("no progress bar of " + view.meta.id + " is running");
        }
        Map<String, String> before = headerValues(view);
        bars.forEach(bar -> Host.print("progress: " + bar.getKey() + " " + bar.tick()));
        headerValues(view).forEach((field, value) -> {
            if (!value.equals(before.get(field))) {
                Host.print(field + " = " + value);
            }
        });
    }

    /** The values of the form's header fields as the user sees them. */
    private static Map<String, String> headerValues(FormView view) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Object item : view.model.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (!property.isCollection()) {
                values.put(property.getName(), Values.format(view.model.getDataEntity().get(property.getName())));
            }
        }
        return values;
    }

    /** The user runs the current report's query: the search of its filter panel, or the report's own query without one. */
    private void query() {
        if (!(current() instanceof ReportView)) {
            throw new IllegalStateException(current().meta.id + " is not a report");
        }
        ReportView report = (ReportView) current();
        String filterKey = report.filterKey();
        if (filterKey == null) {
            report.query();
        } else {
            control(filterKey, ReportFilter.class).search();
        }
    }

    /**
     * The user loads a saved filter scheme (a JSON object of field values) into the current
     * report's filter panel: the scheme is a record of the fields it names, reference fields by id.
     */
    private void scheme(String json) {
        ReportView report = current() instanceof ReportView ? (ReportView) current() : null;
        if (report == null || report.filterKey() == null) {
            throw new IllegalStateException(current().meta.id + " has no report filter panel");
        }
        com.alibaba.fastjson.JSONObject values = com.alibaba.fastjson.JSON.parseObject(json.replace('\'', '"'));
        // the scheme holds the fields it saved
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(report.meta.id);
        values.keySet().forEach(field -> type.addProperty(Metadata.property(report.model.getDataEntityType(), field)));
        DynamicObject scheme = new DynamicObject(type);
        // an item class field's entity is in its type field: the other fields first
        values.entrySet().stream().sorted((a, b) -> Boolean.compare(isItemClass(scheme, a.getKey()), isItemClass(scheme, b.getKey())))
                .forEach(value -> {
                    DynamicProperty property = Metadata.property(scheme.getDynamicObjectType(), value.getKey());
                    scheme.set(property.getName(), Values.convert(property, value.getValue(), scheme));
                });
        control(report.filterKey(), ReportFilter.class).loadQuerySchemeData(scheme, new kd.bos.entity.report.FilterInfo());
    }

    private static boolean isItemClass(DynamicObject scheme, String field) {
        return "itemclass".equals(Metadata.property(scheme.getDynamicObjectType(), field).getFieldType());
    }

    /** The user attaches a file to an attachment panel: it goes to the temp-file service, and the panel lists its name and URL. */
    private void attach(String key, Path file) {
        AttachmentPanel panel = control(key, AttachmentPanel.class);
        String name = file.getFileName().toString();
        try (InputStream in = Files.newInputStream(file)) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 7200);
            panel.getAttachmentData().add(new HashMap<>(Map.of("name", name, "url", url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void clickItem(String toolbarKey, String itemKey) {
        Control toolbar = control(toolbarKey);
        if (!(toolbar instanceof Toolbar)) {
            throw new IllegalArgumentException(toolbarKey + " is not a toolbar");
        }
        FormView view = current();
        boolean operation = view.meta.operations.containsKey(itemKey);
        ((Toolbar) toolbar).fireItemClick(itemKey, operation ? itemKey : "");
        if (operation) {
            view.invokeOperation(itemKey);
        }
    }

    /** Prints the form's fields (with a caption a plug-in set), its entry rows, label texts, and what is hidden or disabled. */
    private void show(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
            return;
        }
        Host.print("form: " + view.meta.id);
        DynamicObject data = view.model.getDataEntity();
        for (Object item : view.model.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = property.getName();
            if ("entry".equals(property.getFieldType())) {
                List<DynamicObject> rows = data.getDynamicObjectCollection(name);
                Integer all = data.getDataEntityState().getEntryRowCount(name);
                Control grid = view.controls.get(name.toLowerCase(Locale.ROOT));
                Host.print(name + ": " + rows.size() + " rows" + (all == null ? "" : " (from row " + data.getDataEntityState()
                        .getEntryStartRowIndex(name) + " of " + all + ", " + data.getDataEntityState().getEntryPageSize(name) + " a page)")
                        + (grid instanceof CardEntry && ((CardEntry) grid).isMultiSelect() ? " (selected: " + Arrays.stream(((CardEntry) grid)
                        .getSelectRows()).mapToObj(String::valueOf).reduce((a, b) -> a + ", " + b).orElse("none") + ")" : ""));
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    Host.print("  [" + i + "] " + property.getItemType().getProperties().stream().filter(p -> !"id".equals(p.getName()))
                            .map(p -> p.getName() + " = " + Values.format(row.get(p.getName()))).collect(Collectors.joining(", ")));
                }
            } else if (!"id".equals(name) || !Values.empty(data.getPkValue())) {
                Control control = view.controls.get(name.toLowerCase(Locale.ROOT));
                String caption = control instanceof FieldEdit && ((FieldEdit) control).getCaption() != null
                        ? " (" + ((FieldEdit) control).getCaption() + ")" : "";
                Host.print(name + caption + " = " + Values.format(data.get(name)));
            }
        }
        view.controls.values().stream().filter(control -> control instanceof Label && ((Label) control).getText() != null)
                .forEach(label -> Host.print("label " + label.getKey() + " = " + ((Label) label).getText()));
        view.controls.values().stream().filter(control -> control instanceof FilterGrid)
                .forEach(grid -> ((FilterGrid) grid).describe().forEach(Host::print));
        if (!view.hidden.isEmpty()) {
            Host.print("hidden: " + String.join(", ", view.hidden));
        }
        if (!view.disabled.isEmpty()) {
            Host.print("disabled: " + String.join(", ", view.disabled));
        }
        if (!view.mustInput.isEmpty()) {
            Host.print("must input: " + String.join(", ", view.mustInput));
        }
    }

    private static ListView list() {
        if (!(current() instanceof ListView)) {
            throw new IllegalStateException(current().meta.id + " is not a list");
        }
        return (ListView) current();
    }

    private static FormView current() {
        if (Host.current == null) {
            throw new IllegalStateException("no form is open");
        }
        return Host.current;
    }

    /** The control of that key, which must be of that type. */
    @SuppressWarnings("unchecked")
    private <T extends Control> T control(String key, Class<T> type) {
        Control control = control(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException(key + " is not a " + type.getSimpleName());
        }
        return (T) control;
    }

    private static Control control(String key) {
        Control control = current().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(current().meta.id + " has no control " + key);
        }
        return control;
    }

    /** Words split at spaces; "double quotes" keep spaces, and \n is a line break. */
    static List<String> tokens(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (started) {
                    words.add(word.toString());
                    word.setLength(0);
                    started = false;
                }
            } else if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                word.append('\n');
                i++;
                started = true;
            } else {
                word.append(c);
                started = true;
            }
        }
        if (started) {
            words.add(word.toString());
        }
        return words;
    }
}

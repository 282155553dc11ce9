/*
 * Drives a progress bar from task status kept in a distributed cache. On each progress tick, it
 * reads the task key that the subclass stored under "syncTaskId" in the page cache. It then loads
 * the serialized status from the cache, rebuilds the status object and asks the subclass's
 * getTaskPercent for a percent. A negative percent stops the bar, and a running task is capped at
 * 99 until it reports that it has ended.
 */
package kd.fi.pa.formplugin.execute;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.event.IWorkTaskStatusEvent;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.utils.IDataBeanUtil;
import kd.fi.pa.utils.IDataValueUtil;

/**
 * 有进度条处理的执行表单插件
 */
public abstract class SupportProcessExecuteFromPlugin extends DefaultExecuteFormPlugin implements ProgresssListener {

	/**
	 * The cache instance is shared by the PA module, so status that the task engine writes under
	 * "PA|" keys is visible to this form.
	 */
	private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.PA);
	private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";



	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听进度条
		ProgressBar bar = this.getControl("progressbarap");
		// A form without this bar simply gets no progress polling.
		if (bar != null) {
			bar.addProgressListener(this);
		}
	}

	@Override
	protected abstract String getEntityNumber();

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		ProgressBar bar = this.getControl("progressbarap");
		IDataSimpleWorkTaskStatisticStatus statisticStatus = getStatisticStatus();
		if (bar == null) {
			return;
		}
		if (statisticStatus != null) {
			double percent = getTaskPercent(statisticStatus);
			if (0 > percent) {
				bar.stop();
			} else if (percent >= 100) {
				// While the task is still running, 100 or more is shown as 99. For example, 4 of 4
				// orgs before the end flag is set shows 99.
				progressEvent.setProgress(99);
			} else {
				progressEvent.setProgress((int) percent);
			}
			// At task end, the subclass's percent (100 on its end branch) is applied, the static
			// image is shown and the bar is stopped.
			if (statisticStatus.isTaskEnd()) {
				// 改变图片
				changeImage(staticUrl);
				progressEvent.setProgress((int) percent);
				// 停止进度条
				bar.stop();
			}
		}
	}

	/**
	 * 获取任务进度
	 *
	 * @param statisticStatus
	 * @return
	 */
	protected abstract double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus);


	/**
	 * 获取缓存对象
	 *
	 * @return
	 */
	private IDataSimpleWorkTaskStatisticStatus getStatisticStatus() {
		IPageCache pageCache = getPageCache();
		String taskKey = pageCache.get("syncTaskId");
		// The cache key is the task key with a "PA|" prefix.
		String cacheStatusStr = cache.get("PA|" + taskKey);
		return (IDataSimpleWorkTaskStatisticStatus) getCachedWorkTaskStatusEvent(cacheStatusStr);
	}

	/**
	 * 获取工作任务需要的统计状态对象
	 *
	 * @param cacheData
	 * @return
	 */
	private IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(String cacheData) {
		JSONArray jsonArray = IDataValueUtil.toJSONArray(cacheData);
		if ((jsonArray == null) || (jsonArray.isEmpty())) {
			return null;
		}
		// The first array element holds the status class name; the whole array, including that
		// name, is passed to the class's constructor.
		Class<?> statisticClass = IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0)));
		return (IWorkTaskStatusEvent) IDataBeanUtil.getClassNewInstance(statisticClass, new Object[]{jsonArray});
	}

	/**
	 * 改变图片
	 *
	 * @param imageUrl
	 */
	private void changeImage(String imageUrl) {
		Map<String, Object> data = new HashMap<>();
		data.put("imageKey", imageUrl);
		IFormView view = this.getView();
		view.updateControlMetadata("imageap", data);
	}
}

package kd.fi.pa.formplugin;

/**
 * 调整单查看界面插件
 */
public class PADataAdjustShowFormPlugin extends PADynamicEntryFormPlugin {
}

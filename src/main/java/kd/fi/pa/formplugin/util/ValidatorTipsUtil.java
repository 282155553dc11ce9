/*
 * Checks whether an analysis model can use new-version storage. It returns a localized tip for the
 * first check that fails, or null when all pass. The checks run in order: the model exists, it has
 * a table number, its version field holds the new-version code, and the detail entity built from
 * the table number exists in metadata.
 */
package kd.fi.pa.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.ModelVersionEnum;

/**
 * description: 校验信息
 */
public class ValidatorTipsUtil {
	/**
	 * 验证是否为新版本的分析模型
	 * @return
	 */
	public static String checkModelNewVersion(Long analysisModelId) {
		//判断分析模型是否存在
		QFilter filter = new QFilter("id", QCP.equals, analysisModelId);
		DynamicObject analysisModel = QueryServiceHelper.queryOne("pa_analysismodel", "version,tablenumber",filter.toArray());
		if(analysisModel == null) {
			return ResManager.loadKDString("分析模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "fi-pa-formplugin");
		}else {
		//判断分析模型的表编码是否为空
			String tableNumber = analysisModel.getString("tablenumber");
			// The table number must be non-empty before it is used to build the detail entity name
			// below.
			if(StringUtils.isEmpty(tableNumber)){
				return ResManager.loadKDString("该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "fi-pa-formplugin");
			}else {
				// The version property is looked up on the queried row's type first; when it is
				// absent the value is never read and the model is reported as needing an upgrade.
				IDataEntityProperty versionField = analysisModel.getDynamicObjectType().getProperties().get("version");
				String entityNumber = PACommonConstans.buildDetailEntityName(tableNumber);
				//判断是否为新版本模型
				if(versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(String.valueOf(analysisModel.get("version"))) 
						|| !MetadataDao.checkNumber(entityNumber)) {
					return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "ValidatorTipsUtil_1", "fi-pa-formplugin");
				}
			}
		}
		// null is the success signal callers test for.
		return null;
	}
}

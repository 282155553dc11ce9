/*
 * Decides whether a user may act on one execution-log record for a permission item, based on the
 * record's organizations. The cheap checks come first and grant access without a permission query
 * or record load: a null id, an entity without function control or permission items, or an item
 * the entity does not declare.
 */
package kd.fi.pa.formplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PAExecutionLogPluginUtils {
    
	/**
	 * Private constructor keeps this holder of constants and static methods from being
	 * instantiated.
	 */
	private PAExecutionLogPluginUtils(){
	}

    public static final String PERM_VIEW = "47150e89000000ac";
    public static final String PERM_WRITEOFF = "2CI4JV/12ITY";
    
	/**
	 * 是否有经营组织的权限
	 *
	 * @param executionLogPkId
	 * @return
	 */
	public static boolean hasOrgRight(long userId,String permissionItemId, Object executionLogPkId) {
	    if(executionLogPkId == null) {
	        return true;
	    }
	    String executionEntityNum = "pa_executionlog";
	    Set<String> permissionItems = EntityMetadataCache.getPermissionItems(executionEntityNum);
	    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(executionEntityNum);
	    
	    if (mainEntityType.getPermissionControlType().isControlFunction() && permissionItems != null
                && !permissionItems.isEmpty()) {
	        
	        if( !permissionItems.contains(permissionItemId)) {
	            return true;
	        }
	        
	        // Only users without all-org permission reach the record load. For them, the candidate
	        // set is the record's main org plus every org in its execorg collection.
	        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", "pa", executionEntityNum, permissionItemId, false);
            if (hasPermOrgResult.hasAllOrgPerm()) {
                return true;
            }
            DynamicObject executionLogDy = BusinessDataServiceHelper.loadSingle(executionLogPkId, executionEntityNum);
            Set<Long> executionLogOrgIdSet = new HashSet<Long>(16);
            executionLogOrgIdSet.add(executionLogDy.getLong("org_field_id"));
            DynamicObjectCollection execOrgCol = executionLogDy.getDynamicObjectCollection("execorg");
            if(execOrgCol != null){
                execOrgCol.forEach(dy -> executionLogOrgIdSet.add(dy.getLong("fbasedataid_id")));
            }
            Set<Long> hasPermOrgSet = new HashSet<Long>(hasPermOrgResult.getHasPermOrgs());
            // One shared org is enough: log orgs {10, 20} against permitted {20, 30} grants
            // access, while {10} against {20, 30} denies it.
            return executionLogOrgIdSet.stream().anyMatch(hasPermOrgSet::contains);
        }else{
            return true;
        }
	    
	}
	
}

/*
 * Stamps the current user and time onto configuration schemes during enable, disable, audit and
 * unaudit. The user is loaded once per call and shared by every entity. Enable sets the enable
 * pair and clears the disable pair, and disable does the reverse. Unaudit clears the audit pair.
 * Any other operation key leaves the entities unchanged.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 配置方案操作插件
 **/
public class ProConfigSchemeOp extends AbstractOperationServicePlugIn {

    /**
     * Field keys of the three user and three time stamps; users are set as bos_user objects and
     * times as Date values.
     */
    private static final String  ENABLEUSER = "enabletor";
    private static final String  DISABLEUSER = "disabletor";
    private static final String  AUDITUSER = "auditor";
    private static final String  ENABLETIME = "enabletime";
    private static final String  DISABLETIME = "disabletime";
    private static final String  AUDITTIME = "audittime";

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e ) {
        // Loading these fields lets beginOperationTransaction set them on the data entities.
        e.getFieldKeys().add( ENABLEUSER );
        e.getFieldKeys().add( DISABLEUSER );
        e.getFieldKeys().add( AUDITUSER );
        e.getFieldKeys().add( ENABLETIME );
        e.getFieldKeys().add( DISABLETIME );
        e.getFieldKeys().add( AUDITTIME );
    }

    @Override
    public void beginOperationTransaction( BeginOperationTransactionArgs e ) {
        String opKey = e.getOperationKey();
        long userId = RequestContext.get().getCurrUserId();
        // Loaded once before the loop, so every entity in the batch gets the same user object.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle( userId, "bos_user" );
        DynamicObject[] entities = e.getDataEntities();
        for( DynamicObject obj : entities ) {
            switch( opKey ) {
                // 启用
                case "enable":
                    obj.set( ENABLEUSER, userObj );
                    // A new Date is taken per entity, so the times within one batch can differ
                    // slightly.
                    obj.set( ENABLETIME, new Date() );
                    obj.set( DISABLEUSER, null );
                    obj.set( DISABLETIME, null );
                    break;
                // 禁用
                case "disable":
                    obj.set( ENABLEUSER, null );
                    obj.set( ENABLETIME, null );
                    obj.set( DISABLEUSER, userObj );
                    obj.set( DISABLETIME, new Date() );
                    break;
                // 审核
                case "audit":
                    obj.set( AUDITUSER, userObj );
                    obj.set( AUDITTIME, new Date() );
                    break;
                // 反审核
                case "unaudit":
                    obj.set( AUDITUSER, null );
                    obj.set( AUDITTIME, null );
                    break;
                default:
                    break;
            }
        }
    }
}

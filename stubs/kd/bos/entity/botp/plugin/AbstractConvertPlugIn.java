// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/** A push plug-in; Main.convert sets the target type and calls afterConvert. */
public abstract class AbstractConvertPlugIn {
    private DynamicObjectType tgtMainType;

    public void setTgtMainType(DynamicObjectType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public DynamicObjectType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}

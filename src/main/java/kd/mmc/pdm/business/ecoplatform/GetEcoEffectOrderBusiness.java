package kd.mmc.pdm.business.ecoplatform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stock changes of the open orders an audited change notice touches. The orders live outside this
 * module (no order entity is part of it), so no stock change can be made here: for any product row
 * asked for, the answer is an "errormsg" saying so, which the audit keeps on the notice.
 */
public class GetEcoEffectOrderBusiness {

    /**
     * The class holds no state, so one shared instance serves every caller.
     */
    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /** {"errormsg": the reason no stock change was made, "" when nothing was asked for}. */
    public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIds) {
        Map<String, Object> result = new HashMap<>(2);
        // The ids are formatted as the set's text, e.g. "[101, 102]", in the set's own order.
        result.put("errormsg", pentryIds.isEmpty() ? "" : String.format(ResManager.loadKDString(
                "产品分录%s的订单不在本模块中，未生成订单变更。", "GetEcoEffectOrderBusiness_0", "mmc-pdm-business"), pentryIds));
        return result;
    }
}

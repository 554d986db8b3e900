/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/** 数据库路由 */
public class DBRouteConst {
    /** 资金云 */
    public static final DBRoute TMC = new DBRoute("tmc");
}

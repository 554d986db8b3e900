-- 债券期初的投资人分录（InitGuaranteeUseUpgradeService 读取）
CREATE TABLE t_cfm_initbill_vr (
    fentryid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    finvestortype VARCHAR(50) DEFAULT ' ',
    finvestorid BIGINT DEFAULT 0,
    finvestorname VARCHAR(255) DEFAULT ' ',
    fcreditlimitid BIGINT DEFAULT 0,
    finvestamount DECIMAL(23, 10) DEFAULT 0
);

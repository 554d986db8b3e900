-- 期初单据的提款分录（InitGuaranteeUseUpgradeService 读取）
CREATE TABLE t_cfm_initbill_entry (
    fentryid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0
);

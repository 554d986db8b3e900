-- 期初单据头的债权方信息（InitGuaranteeUseUpgradeService 读取）
CREATE TABLE t_cfm_initbill_e (
    fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fcreditortype VARCHAR(50) DEFAULT ' ',
    fcreditorid BIGINT DEFAULT 0,
    ftextcreditor VARCHAR(255) DEFAULT ' '
);

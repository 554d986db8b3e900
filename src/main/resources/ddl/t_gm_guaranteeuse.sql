-- 担保使用记录（InitGuaranteeUseUpgradeService 读取）
CREATE TABLE t_gm_guaranteeuse (
    fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fgsrcbillid BIGINT DEFAULT 0,
    fgsrcbilltype VARCHAR(50) DEFAULT ' ',
    fguaranteecontractid BIGINT DEFAULT 0,
    fgratio DECIMAL(23, 10) DEFAULT 0
);

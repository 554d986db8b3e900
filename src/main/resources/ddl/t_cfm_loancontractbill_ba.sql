-- 银团成员（InitGuaranteeUseUpgradeService 读取）
CREATE TABLE t_cfm_loancontractbill_ba (
    fentryid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    fbankrole VARCHAR(50) DEFAULT ' ',
    ffinorginfoid BIGINT DEFAULT 0,
    fcreditlimitid BIGINT DEFAULT 0,
    fshareamount DECIMAL(23, 10) DEFAULT 0
);

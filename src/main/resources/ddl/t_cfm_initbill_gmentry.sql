-- 期初提款分录的担保使用子分录（InitGuaranteeUseUpgradeService 读取、修改、新增）
CREATE TABLE t_cfm_initbill_gmentry (
    fdetailid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fentryid BIGINT DEFAULT 0,
    fseq INT DEFAULT 0,
    fgcontract BIGINT DEFAULT 0,
    fgcreditguarantee CHAR(1) DEFAULT '0',
    fgamount DECIMAL(23, 10) DEFAULT 0,
    fgratio DECIMAL(23, 10) DEFAULT 0,
    fgcontractcurrency BIGINT DEFAULT 0,
    fgcontractamount DECIMAL(23, 10) DEFAULT 0,
    fgexchrate DECIMAL(23, 10) DEFAULT 0,
    fgcomment VARCHAR(255) DEFAULT ' ',
    fgautoshow CHAR(1) DEFAULT '0',
    fgcreditortype VARCHAR(50) DEFAULT ' ',
    fgcreditor BIGINT DEFAULT 0,
    fgcreditortext VARCHAR(255) DEFAULT ' '
);

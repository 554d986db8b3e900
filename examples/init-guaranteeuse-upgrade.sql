-- 期初担保台账升级（InitGuaranteeUseUpgradeService）的示例数据
-- 期初单 1：一条无债权方的担保行（701），由银团成员 201 与额度担保占用 501 补全债权方、金额、比例
-- 期初单 2：担保行 702 已有债权方，不动
-- 期初单 3：担保行 703 无债权方，无额度担保占用，由单据头的债权方补全
INSERT INTO t_cfm_initbill_entry (fentryid, fid) VALUES (101, 1), (102, 2), (103, 3);
INSERT INTO t_cfm_loancontractbill_ba (fentryid, fid, fbankrole, ffinorginfoid, fcreditlimitid, fshareamount)
    VALUES (201, 1, 'bd_finorginfo', 301, 401, 500000), (202, 2, 'bd_finorginfo', 302, 402, 300000);
INSERT INTO t_gm_guaranteeuse (fid, fgsrcbillid, fgsrcbilltype, fguaranteecontractid, fgratio)
    VALUES (501, 401, 'cfm_creditlimit', 601, 50), (502, 402, 'cfm_creditlimit', 602, 40);
INSERT INTO t_cfm_initbill_e (fid, fcreditortype, fcreditorid, ftextcreditor)
    VALUES (3, 'bd_finorginfo', 302, '招商银行深圳分行');
INSERT INTO t_cfm_initbill_gmentry (fdetailid, fentryid, fseq, fgcontract, fgcreditortype, fgcreditor, fgcreditortext)
    VALUES (701, 101, 1, 601, ' ', 0, ' '), (702, 102, 1, 602, 'bd_finorginfo', 302, '招商银行深圳分行'),
           (703, 103, 1, 603, ' ', 0, ' ');

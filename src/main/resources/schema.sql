-- Tables and columns that the module's raw SQL names, run by kd.bos.db.DB on embedded H2.

-- The module's parameters: one row per key and org.
create table t_cal_dbparam (
    fid bigint primary key,
    fkey varchar(100) not null,
    fvalue varchar(255),
    forgid bigint default 0 not null
);
-- The job type that the module's background tasks run as (CalDbParamConstant.CAL_TASK_TYPE).
insert into t_cal_dbparam (fid, fkey, fvalue, forgid) values (1, 'cal_task_type', 'realtime', 0);

create table t_cal_calcostrecord (
    fid bigint primary key,
    fwriteoffperiodid bigint default 0
);

create table t_cal_calcostrecordentry (
    fentryid bigint primary key,
    fid bigint default 0,
    funitactualcost decimal(23, 10) default 0,
    factualcost decimal(23, 10) default 0,
    funitmaterialcost decimal(23, 10) default 0,
    fmaterialcost decimal(23, 10) default 0,
    funitprocesscost decimal(23, 10) default 0,
    fprocesscost decimal(23, 10) default 0,
    fcostsrc varchar(10),
    fcostpricesource varchar(100),
    fisdesignated boolean default false
);

create table t_cal_costrecord_detail (
    fdetailid bigint primary key, -- the id of the cost record entry's sub-element row (subentrycostelement)
    fentryid bigint not null,
    fcostsubelementid bigint not null,
    funitactualcost decimal(23, 10) default 0,
    factualcost decimal(23, 10) default 0
);

create table t_cal_diffgroupbill (
    fid bigint primary key,
    fcostaccount bigint default 0,
    fperiodid bigint default 0,
    fbookdate timestamp
);

create table t_im_invdbparam (
    fid bigint not null,
    fkey varchar(100) not null,
    fvalue varchar(255)
);

create table t_bas_billtypeparameter (
    fid bigint primary key,
    fbilltypeid bigint not null,
    fdata varchar
);

create table t_ap_finapbilldetailentry (
    fentryid bigint primary key,
    fisallocate char(1) default '0'
);

create table t_ap_finapbilldetailentry_e (
    fentryid bigint primary key,
    fallocatedamt decimal(23, 10) default 0,
    funallocatedamt decimal(23, 10) default 0
);

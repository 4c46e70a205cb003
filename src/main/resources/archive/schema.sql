-- Tables of the archiving engine and the platform tables it reads or writes.
-- Flag columns hold '1'/'0', and task status, node and type columns hold the enum keys.

-- Task queue: one row per archive, unarchive, clean, sync or cascade task.
CREATE TABLE IF NOT EXISTS t_cbs_archi_task (
	fid bigint NOT NULL PRIMARY KEY,
	fparentid bigint,
	frootid bigint,
	fscheduleid bigint,
	fschedulercdid bigint,
	fbatchnum varchar(50),
	fconfigid bigint,
	fentitynumber varchar(100),
	ftasktype varchar(20),
	ftasknode varchar(20),
	ftaskstatus char(1),
	fstarttime timestamp,
	fendtime timestamp,
	frunnode varchar(100),
	frunhost varchar(100),
	fruninstance varchar(100),
	ftotalcount bigint,
	fpendingcount bigint,
	fbarriercount bigint DEFAULT 0,
	fprogress varchar(1000),
	fprogressdesc text,
	fprogresssign text,
	fhost varchar(50),
	fprepk varchar(100),
	findex bigint,
	fcreatetime timestamp,
	fmodifytime timestamp,
	fretrytimes int,
	flastretrytime timestamp
);

-- Batches a task is split into.
CREATE TABLE IF NOT EXISTS t_cbs_archi_splittask (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fentitynumber varchar(100),
	fseq int,
	findex bigint,
	fpagenum int,
	fpagesize bigint,
	fheadpk varchar(100),
	ftailpk varchar(100),
	ftasknode varchar(20),
	ftaskstatus char(1),
	fstarttime timestamp,
	fendtime timestamp,
	fprogresssign text,
	fcreatetime timestamp,
	fmodifytime timestamp
);

-- Per-table sub tasks of a batch.
CREATE TABLE IF NOT EXISTS t_cbs_archi_subtask (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fentitynumber varchar(100),
	fmvtable varchar(100),
	ftasktype varchar(10),
	ftaskstatus char(1),
	fstarttime timestamp,
	fendtime timestamp,
	fprogresssign text,
	fcreatetime timestamp,
	fmodifytime timestamp
);

-- Archive rules (form bos_cbs_archi_config).
CREATE TABLE IF NOT EXISTS t_cbs_archi_config (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	fcondition text,
	ffiltertype varchar(20),
	farchiveplugin varchar(200),
	fmovingtype char(1),
	fgroupid bigint,
	fregion varchar(50),
	ftarget_type varchar(50),
	fenable char(1)
);

-- Base data referenced by an archive rule (entry table of t_cbs_archi_config).
CREATE TABLE IF NOT EXISTS t_cbs_archi_config_refbd (
	fid bigint,
	fentryid bigint NOT NULL PRIMARY KEY,
	fseq int,
	fbdnumber varchar(100),
	fbdname varchar(200),
	fbd varchar(100),
	fcustom char(1),
	ftimeattr varchar(100)
);

-- Archive databases (form bos_cbs_archi_database).
CREATE TABLE IF NOT EXISTS t_cbs_archi_database (
	fid bigint NOT NULL PRIMARY KEY,
	fmasterid bigint,
	fgroupid bigint,
	fstatus char(1),
	fenable char(1),
	fcreatorid bigint,
	fmodifierid bigint,
	fnumber varchar(100),
	fname varchar(100),
	flogicsuffix varchar(50),
	fdatabase varchar(100),
	farchiveroute varchar(50),
	fdatabase_type varchar(20),
	fcreatetime timestamp,
	fmodifytime timestamp
);

-- Group rules of archive databases (form bos_cbs_archi_group_rule).
CREATE TABLE IF NOT EXISTS t_cbs_archi_group_rule (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fname varchar(100),
	fstatus char(1),
	fenable char(1),
	flevel varchar(10),
	fisleaf char(1),
	fcreatorid bigint,
	fmodifierid bigint,
	fmasterid bigint,
	flongnumber varchar(200)
);

-- Cron schedules fired by the engine's scheduler.
CREATE TABLE IF NOT EXISTS t_cbs_archi_schedule (
	fid bigint NOT NULL PRIMARY KEY,
	fcronexpr varchar(100),
	fstarttime timestamp,
	fendtime timestamp,
	fenable char(1)
);

-- Archive schemas (form bos_cbs_archi_schema).
CREATE TABLE IF NOT EXISTS t_cbs_archi_schema (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fname varchar(200),
	fexecutorid bigint,
	fexecplan varchar(200),
	fscheduleplanid varchar(50),
	fendtime timestamp,
	fmovingtype char(1),
	fcreatorid bigint,
	fmodifierid bigint,
	fcreatetime timestamp,
	fmodifytime timestamp,
	fmasterid bigint,
	fstatus char(1),
	fenable char(1)
);

-- Rules of a schema or schedule (fid is the header id).
CREATE TABLE IF NOT EXISTS t_cbs_archi_scheduleentry (
	fid bigint,
	fentryid bigint NOT NULL PRIMARY KEY,
	fseq int,
	fconfigid bigint
);

-- One row per schedule run.
CREATE TABLE IF NOT EXISTS t_cbs_archi_schedulercd (
	fid bigint NOT NULL PRIMARY KEY,
	fscheduleid bigint,
	fbatchnum varchar(50),
	ftaskcount int,
	fdesc varchar(500),
	fcreatetime timestamp
);

-- Archived entities per archive route, with archive and reverse counts.
CREATE TABLE IF NOT EXISTS t_cbs_archi_entity (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	farchiveroute varchar(50),
	fdatabase_type varchar(20),
	farchivecount bigint,
	freversecount bigint,
	fcreatetime timestamp
);

-- Archived base data per archive route.
CREATE TABLE IF NOT EXISTS t_cbs_archi_basedata (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	farchiveroute varchar(50),
	fcreatetime timestamp
);

-- Entities enabled for archiving.
CREATE TABLE IF NOT EXISTS t_cbs_archi_billset (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	fis_store char(1),
	fis_clean char(1),
	fpreset char(1),
	fcreatetime timestamp
);

-- Cascade relations between entities.
CREATE TABLE IF NOT EXISTS t_cbs_archi_cascade (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	fparentnumber varchar(100),
	fjoinfield varchar(100)
);

-- Indexed fields per entity (comma-separated list).
CREATE TABLE IF NOT EXISTS t_cbs_archi_index (
	fid bigint NOT NULL PRIMARY KEY,
	fentitynumber varchar(100),
	findicesfields varchar(1000)
);

-- Cross-database archive batches.
CREATE TABLE IF NOT EXISTS t_cbs_archi_cross_info (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	ftasktype varchar(20),
	fentitynumber varchar(100),
	fscheduleid bigint,
	fbatchnum varchar(50),
	fconfigid bigint,
	ftotalcount bigint,
	fdatabase_type varchar(20),
	farchiveroute varchar(50),
	freversestatus char(1),
	fcleanstatus char(1),
	fcreatetime timestamp,
	fupdatetime timestamp
);

-- Bill ids moved by a cross-database archive task.
CREATE TABLE IF NOT EXISTS t_cbs_archi_cross_mvrcd (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fbillid varchar(100)
);

-- Bill ids moved by an archive sync task.
CREATE TABLE IF NOT EXISTS t_cbs_archi_sync_mvrcd (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fbillid varchar(100)
);

-- Bill ids to bring back by an unarchive task.
CREATE TABLE IF NOT EXISTS t_cbs_archi_reverse_mvrcd (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fbillid varchar(100)
);

-- One row per unarchive request.
CREATE TABLE IF NOT EXISTS t_cbs_archi_reversercd (
	fid bigint NOT NULL PRIMARY KEY,
	farchi_entityid bigint,
	fbatchnum varchar(50),
	freversecount bigint,
	fcreatetime timestamp
);

-- Task log.
CREATE TABLE IF NOT EXISTS t_cbs_archi_log (
	fid bigint NOT NULL PRIMARY KEY,
	ftaskid bigint,
	fentitynumber varchar(100),
	foperationlog varchar(4000),
	fprogresstype varchar(50),
	fcreatetime timestamp
);

-- Account archive parameters: a JSON object per type (platform table).
CREATE TABLE IF NOT EXISTS t_cbs_archi_param (
	ftype varchar(50) NOT NULL PRIMARY KEY,
	fdata text
);

-- Links a scheduler plan to its job (platform scheduler table).
CREATE TABLE IF NOT EXISTS t_sch_schedule_entry (
	fid varchar(50),
	fentryid bigint NOT NULL PRIMARY KEY,
	fseq int,
	fjobnumber varchar(50)
);

-- Scheduler plans and jobs (platform forms sch_schedule and sch_job).
CREATE TABLE IF NOT EXISTS t_sch_schedule (
	fid varchar(50) NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fname varchar(200),
	fjobid varchar(50),
	fstarttime timestamp,
	fendtime timestamp,
	frepeatmode varchar(20),
	fperiod int,
	fhost varchar(100),
	fdesc varchar(500)
);

CREATE TABLE IF NOT EXISTS t_sch_job (
	fid varchar(50) NOT NULL PRIMARY KEY,
	fnumber varchar(100),
	fname varchar(200),
	fjobtype varchar(20),
	ftaskclassname varchar(200),
	ftaskdefineid varchar(50),
	fparams text
);

-- Business tables of the test entities test_archive_bill and test_archive_bill_src (metadata/), on the route
-- "base". Test data only: tests run these statements themselves.
CREATE TABLE IF NOT EXISTS t_test_archive_bill (
	fid bigint NOT NULL PRIMARY KEY,
	fbillno varchar(50),
	fbilldate timestamp,
	fbillstatus char(1),
	famount numeric(23,10)
);

CREATE TABLE IF NOT EXISTS t_test_archive_bill_e (
	fentryid bigint NOT NULL PRIMARY KEY,
	fid bigint NOT NULL,
	fseq int,
	fmaterial varchar(100),
	fqty numeric(23,10)
);

-- The source rows of a bill (metadata/test_archive_bill_src.entity.json), archived with it as a cascade child.
CREATE TABLE IF NOT EXISTS t_test_archive_bill_src (
	fid bigint NOT NULL PRIMARY KEY,
	fbillid bigint,
	fnote varchar(100)
);

-- Base data that the bill's archive config names for data sync (metadata/test_archive_bd.entity.json).
CREATE TABLE IF NOT EXISTS t_test_archive_bd (
	fid bigint NOT NULL PRIMARY KEY,
	fnumber varchar(50),
	fupdatetime timestamp
);

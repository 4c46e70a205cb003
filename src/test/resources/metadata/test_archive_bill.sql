-- Business tables of the test entity test_archive_bill (metadata/test_archive_bill.entity.json), on the route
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

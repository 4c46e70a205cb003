-- Business tables of the test entity test_shard_bill (metadata/), on the route "base", sharded into two shards
-- (xdb.sharding.tables=t_test_shard_bill,t_test_shard_bill_e): each table keeps the structure, its rows lie in
-- its shards _s0 and _s1 (by fid modulo 2), and t_test_shard_bill_spk maps each bill to its shard. Test data only:
-- tests run these statements themselves.
CREATE TABLE IF NOT EXISTS t_test_shard_bill (
	fid bigint NOT NULL PRIMARY KEY,
	fbillno varchar(50),
	fbilldate timestamp,
	fbillstatus char(1),
	famount numeric(23,10)
);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_e (
	fentryid bigint NOT NULL PRIMARY KEY,
	fid bigint NOT NULL,
	fseq int,
	fmaterial varchar(100),
	fqty numeric(23,10)
);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_s0 (LIKE t_test_shard_bill INCLUDING ALL);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_s1 (LIKE t_test_shard_bill INCLUDING ALL);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_e_s0 (LIKE t_test_shard_bill_e INCLUDING ALL);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_e_s1 (LIKE t_test_shard_bill_e INCLUDING ALL);

CREATE TABLE IF NOT EXISTS t_test_shard_bill_spk (
	fpk bigint NOT NULL PRIMARY KEY,
	findex bigint NOT NULL
);

-- Names of DOMs by main board ID, shown beside their serials (STFApp's DOM
-- name connection, set in ~/.domcal.properties).
create table doms (
	mbid varchar(16) not null primary key,
	name varchar(64)
);

-- Product database tables. IDs come from DOMProdTestUtil.addId, inside the
-- laboratory's [min_id, max_id] range, so no column is auto_increment.
create table Laboratory (
	lab_id int not null primary key,
	name varchar(64) not null unique,
	tag char(1),
	min_id int not null,
	max_id int not null,
	domain varchar(255)
);

create table Technician (
	tech_id int not null primary key,
	lab_id int not null,
	name varchar(64) not null,
	unique (lab_id, name)
);

create table ProductType (
	prodtype_id int not null primary key,
	name varchar(64) not null unique
);

insert into ProductType values (1, 'DOM'), (2, 'Main Board');

create table Product (
	prod_id int not null primary key,
	prodtype_id int not null,
	hardware_serial varchar(32),
	tag_serial varchar(32)
);

create table Assembly (
	assem_id int not null primary key,
	prod_id int not null,
	tech_id int not null,
	datetime datetime not null
);

create table AssemblyProduct (
	assem_id int not null,
	prod_id int not null
);

create table BenchMachineJig (
	bmj_id int not null primary key,
	name varchar(64) not null,
	lab_id int not null,
	prodtype_id int not null
);

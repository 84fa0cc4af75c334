-- STF test schemas and results, on top of the product tables.
create table STFTestType (
	stf_testtype_id int not null primary key,
	name varchar(64) not null unique
);

create table STFTest (
	stf_test_id int not null primary key,
	stf_testtype_id int not null,
	version varchar(16) not null,
	description text
);

create table STFDependency (
	stf_dep_id int not null primary key,
	name varchar(64) not null
);

create table STFTestDependency (
	stf_test_id int not null,
	stf_dep_id int not null
);

create table STFParameter (
	stf_param_id int not null primary key,
	name varchar(64) not null,
	description text,
	stf_paramtype_id int not null,
	is_output tinyint not null,
	default_value varchar(255),
	min_value varchar(255),
	max_value varchar(255)
);

create table STFTestParameter (
	stf_test_id int not null,
	stf_param_id int not null
);

create table STFResult (
	stf_result_id int not null primary key,
	prod_id int not null,
	tech_id int not null,
	bmj_id int,
	stf_test_id int not null,
	date_tested datetime not null,
	passed tinyint not null,
	runnable tinyint not null,
	temp double
);

create table STFResultXML (
	stf_result_id int not null primary key,
	text mediumtext
);

create table STFResultParameter (
	stf_result_id int not null,
	stf_param_id int not null,
	value varchar(255),
	value_index int not null
);

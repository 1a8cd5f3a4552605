-- Stand-in for the repository database: the tables and columns that AesDesTool reads, in
-- PostgreSQL, with sample rows in DES form made with Hex.encrypt. The NULL row comes first, as
-- the database client path drops empty values at the end of its output line.
set client_min_messages = warning;
drop table if exists RPUSER;
drop table if exists DATASOURCE;
create table RPUSER (RPPASSWD varchar(128));
create table DATASOURCE (DBPASSWD varchar(128));
insert into RPUSER values ('1E54472FF6BD7C03C53C050DBECF382C'); -- admin123
insert into RPUSER values ('753748599436D49A'); -- guest
insert into RPUSER values ('753748599436D49A'); -- guest
insert into RPUSER values ('D44CFFE0E21ED1F0'); -- viewer
insert into DATASOURCE values (NULL);
insert into DATASOURCE values ('8BFD62D38CCE50D7C53C050DBECF382C'); -- rep0rter

-- Script of the sample installation (stubs/): lines with the stored values that toAES and toDES replace
insert into RPUSER (RPUSERNAME, RPPASSWD) values ('admin', '93771D25011032BCB1C0B93C8AC7B7D5');
insert into RPUSER (RPUSERNAME, RPPASSWD) values ('guest', '59685045D3FE0C43');
insert into RPUSER (RPUSERNAME, RPPASSWD) values ('viewer', '2D949183037CA3F5');
insert into DATASOURCE values (1,'Reporter Datasource',NULL,0,'srds',NULL);

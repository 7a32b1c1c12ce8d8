CREATE SCHEMA IF NOT EXISTS syntheticr3;
CREATE TABLE IF NOT EXISTS syntheticr3.rawemail(ts TIMESTAMP, from_userid VARCHAR(64), to_userids VARCHAR(1024), size INT);
CREATE TABLE IF NOT EXISTS syntheticr3.comment(userid VARCHAR(64), text VARCHAR(1024), date TIMESTAMP);
INSERT INTO syntheticr3.rawemail VALUES ('2010-01-04 10:00:00', 'Doe.Jane', 'al;bo', 120);

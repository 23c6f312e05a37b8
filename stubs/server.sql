-- What only the server keeps (one statement a line).
INSERT INTO myagenda (eventid, sessionid, registrantid) VALUES ('5', '401', '499');
INSERT INTO persprog (sessionid, attendeeid, meetingstatus) VALUES ('401', '499', 'confirmed');
INSERT INTO ratings (objecttype, objectid, deviceid, rating) VALUES ('2', '402', 'device-a', '4');
INSERT INTO ratings (objecttype, objectid, deviceid, rating) VALUES ('2', '402', 'device-b', '5');
INSERT INTO reviews (id, objecttype, objectid, deviceid, name, review, approved) VALUES ('1', '2', '402', 'device-a', 'Sam Peeters', 'Lively and to the point.', '1');

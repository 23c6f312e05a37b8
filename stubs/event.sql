-- The event's data, as the app's data sync would leave it in the app's database (one statement a line).
INSERT INTO app (id, eventid, name, loginmode) VALUES ('1', '5', 'TapCrowd Summit', 'loginenabled');
INSERT INTO events (id, name, timezone, timeformat) VALUES ('5', 'TapCrowd Summit 2026', 'Europe/Brussels', '24');

-- The event's data, as the app's data sync would leave it in the app's database (one statement a line).
INSERT INTO app (id, eventid, name, loginmode) VALUES ('1', '5', 'TapCrowd Summit', 'loginenabled');
INSERT INTO events (id, name, timezone, timeformat) VALUES ('5', 'TapCrowd Summit 2026', 'Europe/Brussels', '24');
INSERT INTO sessions (id, eventid, name, description, date, starttime, endtime, allowQandA) VALUES ('150', '5', 'Keynote: Events that listen', 'Two speakers on asking the audience.', '2026-06-10', '09:00', '10:00', '1');
INSERT INTO speakers (id, eventid, firstname, name, company, allowQandA) VALUES ('100', '5', 'Ada', 'Lovelace', 'Analytical Engines', '1');
INSERT INTO speakers (id, eventid, firstname, name, company, allowQandA) VALUES ('101', '5', 'Alan', 'Turing', 'Bletchley Park', '1');
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('100', '150');
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('101', '150');
INSERT INTO questionsettings (eventid, allowanonymous, displayquestions) VALUES ('5', '1', '0');
INSERT INTO registrant (id, eventid, firstname, name, company, email) VALUES ('100', '5', 'Grace', 'Hopper', 'Navy Labs', 'grace@example.com');

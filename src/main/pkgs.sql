-- The games the store knows: the "pkgs" asset (gzipped SQLite) that the app copies to databases/pkgs.db.
CREATE TABLE pkgs(pkg_name TEXT, game_id INTEGER, type INTEGER, category TEXT);
INSERT INTO pkgs VALUES('com.fendedex.demo.blocks', 1001, 1, '休闲益智');
INSERT INTO pkgs VALUES('com.fendedex.demo.racer', 1002, 2, '赛车竞速');
INSERT INTO pkgs VALUES('com.fendedex.demo.quest', 1003, 3, '角色扮演');

CREATE TABLE santa_gifts (kid_name TEXT, gift TEXT);
INSERT INTO santa_gifts (kid_name, gift) VALUES ('Alice', 'bicycle');
INSERT INTO santa_gifts (kid_name, gift) VALUES ('Bob', 'train set');
INSERT INTO santa_gifts (kid_name, gift) VALUES ('Clara', 'doll house');
INSERT INTO santa_gifts (kid_name, gift) VALUES ('David', 'board game');
INSERT INTO santa_gifts (kid_name, gift) VALUES ('Emma', 'sled');

CREATE TABLE IF NOT EXISTS nytarticle (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	guid INT,
	url VARCHAR(1024),
	alt_url VARCHAR(1024),
	title TEXT,
	byline TEXT,
	slug VARCHAR(255),
	date DATE,
	dayOfWeek VARCHAR(16),
	wordcount INT,
	column_name VARCHAR(255),
	column_number INT,
	feature_page VARCHAR(255),
	newsdesk VARCHAR(255),
	page INT,
	abstract TEXT,
	author_bio TEXT,
	body MEDIUMTEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS semantic_tags (
	articleid BIGINT NOT NULL,
	source VARCHAR(32),
	type VARCHAR(32),
	name VARCHAR(1024),
	INDEX (articleid)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS article_classifiers (
	articleid BIGINT NOT NULL,
	type VARCHAR(32),
	data VARCHAR(1024),
	INDEX (articleid)
) DEFAULT CHARSET=utf8mb4;

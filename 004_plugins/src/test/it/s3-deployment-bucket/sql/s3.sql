create table s3_item (id int);

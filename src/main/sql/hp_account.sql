-- Accounts that Table23 and select read from the database hp
CREATE TABLE IF NOT EXISTS hp_account (
    acct_id integer PRIMARY KEY,
    company varchar(80),
    city    varchar(40),
    state   varchar(2)
);

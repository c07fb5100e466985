-- One row a storage object: its id and its JSON document, child relations included.
CREATE TABLE IF NOT EXISTS storage_object (
    id text PRIMARY KEY,
    data jsonb NOT NULL
);

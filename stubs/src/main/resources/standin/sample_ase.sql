-- Stand-in for an ASE sample database: the database "demo" of the ASE stand-in driver
-- (com.sybase.jdbc4.jdbc.SybDriver), run once by the admin sa/sql when the database is created.
-- guest/guest is a user without admin rights who owns guest.Notes and may read dbo.Products.
CREATE SCHEMA IF NOT EXISTS "dbo";
CREATE TABLE "dbo"."Customers" ("ID" INTEGER NOT NULL PRIMARY KEY, "Name" VARCHAR(40) NOT NULL, "City" VARCHAR(40),
   "Balance" DECIMAL(10,2) DEFAULT 0, "Since" DATETIME);
CREATE TABLE "dbo"."Orders" ("ID" INTEGER IDENTITY PRIMARY KEY, "CustomerID" INTEGER NOT NULL,
   "Placed" DATE, "Note" TEXT, CONSTRAINT "FK_Orders_Customers" FOREIGN KEY ("CustomerID") REFERENCES "dbo"."Customers" ("ID"));
CREATE TABLE "dbo"."OrderItems" ("OrderID" INTEGER NOT NULL, "Line" SMALLINT NOT NULL, "Qty" INTEGER, PRIMARY KEY ("OrderID", "Line"),
   CONSTRAINT "FK_Items_Orders" FOREIGN KEY ("OrderID") REFERENCES "dbo"."Orders" ("ID"));
CREATE TABLE "dbo"."Shipments" ("ShipID" BIGINT PRIMARY KEY, "OrderID" INTEGER, "Line" SMALLINT,
   CONSTRAINT "FK_Ship_Items" FOREIGN KEY ("OrderID", "Line") REFERENCES "dbo"."OrderItems" ("OrderID", "Line"),
   CONSTRAINT "UQ_Ship_Item" UNIQUE ("OrderID", "Line"));
CREATE TABLE "dbo"."Products" ("ID" INTEGER PRIMARY KEY, "Code" CHAR(8) NOT NULL, "Price" FLOAT, "Flag" BIT,
   "Img" VARBINARY(100), CONSTRAINT "UQ_Products_Code" UNIQUE ("Code"));
CREATE TABLE "dbo"."Events" ("At" DATETIME, "Text" VARCHAR(100));
CREATE VIEW "dbo"."BigCustomers" AS SELECT "ID", "Name" FROM "dbo"."Customers" WHERE "Balance" > 100;
INSERT INTO "dbo"."Customers" VALUES (1, 'Alfreds', 'Berlin', 150.5, TIMESTAMP '2001-02-03 04:05:06'), (2, 'Bob', 'Paris', 10, NULL);
INSERT INTO "dbo"."Orders" ("CustomerID", "Placed") VALUES (1, DATE '2020-01-01'), (2, DATE '2020-02-02');
INSERT INTO "dbo"."OrderItems" VALUES (1, 1, 5), (1, 2, 7);
INSERT INTO "dbo"."Shipments" VALUES (1, 1, 1);
INSERT INTO "dbo"."Products" VALUES (1, 'A-1', 9.5, TRUE, X'0102');
INSERT INTO "dbo"."Events" VALUES (TIMESTAMP '2020-01-01 00:00:00', 'opened');
CREATE USER IF NOT EXISTS "GUEST" PASSWORD 'guest';
CREATE SCHEMA IF NOT EXISTS "guest" AUTHORIZATION "GUEST";
CREATE TABLE "guest"."Notes" ("ID" INTEGER PRIMARY KEY, "Text" VARCHAR(100));
GRANT SELECT ON "dbo"."Products" TO "GUEST";

// Application resource (seed data of the stand-in backend): the app id is filled in on install
var SYNC_APP_ID = "$APP_ID";

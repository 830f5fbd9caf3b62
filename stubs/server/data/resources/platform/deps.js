// Platform resource (seed data of the stand-in backend): require.js entry point of the application pages
require.config({ baseUrl: "../../lib" });

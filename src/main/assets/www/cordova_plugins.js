// Cordova's plugin list: the PG* plugins are native features (res/xml/config.xml) called with cordova.exec, no JS modules.
cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [];
    module.exports.metadata = {};
});

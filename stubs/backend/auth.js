// Stands in for parse-server's Facebook and Twitter sign-in checks, which would call those services:
// it accepts the authData that ParseFacebookUtils / ParseTwitterUtils hand over when it carries an id.
const { Parse } = require('parse/node');

module.exports = {
  validateAuthData: async authData => {
    if (!authData || !authData.id) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'authData has no id');
  },
  validateAppId: async () => {},
  validateOptions: () => {},
};

// Cloud code of the local parse-server that stands in for the Seating app's hosted Parse backend,
// written from the app's callers: the functions it calls (registerUser, followUser, unfollowUser,
// likeEvent, unlikeEvent, starEvent, unstarEvent, createReview, cancelReservation) and the server-side data it reads but never writes (MessageBox rows,
// Review.user and the rating averages, Reservation.feedback, an event's reservations and seats, the
// search words of an event, Notification rows with their pushes).
// Triggers fetch other objects with their own queries, not through the saved object's pointers:
// those would then come back whole in the answer to the client's save.
const master = { useMasterKey: true };
const NEW_MESSAGE = 'me.garrevia.NEW_MESSAGE';
const FOLLOW_USER = 'me.garrevia.FOLLOW_USER';
const NEW_REVIEW = 'me.garrevia.NEW_REVIEW';
const LIKE_EVENT = 'me.garrevia.LIKE_EVENT';
const STAR_EVENT = 'me.garrevia.STAR_EVENT';
const CANCELLED = 2; // reservations with a status above 1 are no longer listed by the app

function currentUser(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A signed-in user is required');
  return req.user;
}
const shortName = u => `${u.get('firstName') || ''} ${(u.get('lastName') || '').charAt(0)}.`.trim();
const average = (list, value) => (list.length ? list.reduce((t, o) => t + value(o), 0) / list.length : 0);

// A Notification row in the recipient's `notifications`, and a push to the installations of the
// recipient subscribed to the action's channel (Splash subscribes NEW_MESSAGE, FOLLOW_USER, ...).
async function notify(to, from, action, actionId, alert) {
  const n = new Parse.Object('Notification', { fromUser: from, action, actionId, alert });
  n.setACL(new Parse.ACL(to));
  await n.save(null, master);
  to.relation('notifications').add(n);
  await to.save(null, master);
  const where = new Parse.Query(Parse.Installation).equalTo('user', to).containsAll('channels', [action.split('.').pop()]);
  Parse.Push.send({ where, data: { alert, action, actionId } }, master).catch(e => console.error('push failed', e.message));
}

// Called right after sign-up (Register) or after completing a social sign-in (CompleteData): sets the
// fields only the server writes to their starting values.
Parse.Cloud.define('registerUser', async req => {
  const user = currentUser(req);
  for (const [key, value] of Object.entries({ banned: false, hosterRateAVG: 0, guestRateAVG: 0 })) {
    if (user.get(key) === undefined) user.set(key, value);
  }
  await user.save(null, master);
  return user.id;
});

Parse.Cloud.define('followUser', async req => {
  const me = currentUser(req);
  const other = await new Parse.Query(Parse.User).get(req.params.userId, master);
  if (other.id === me.id) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Users cannot follow themselves');
  const already = await me.relation('following').query().equalTo('objectId', other.id).first(master);
  me.relation('following').add(other);
  other.relation('followers').add(me);
  await Parse.Object.saveAll([me, other], master);
  if (!already) await notify(other, me, FOLLOW_USER, me.id, `${shortName(me)} started following you`);
  return 'ok';
});

Parse.Cloud.define('unfollowUser', async req => {
  const me = currentUser(req);
  const other = await new Parse.Query(Parse.User).get(req.params.userId, master);
  me.relation('following').remove(other);
  other.relation('followers').remove(me);
  await Parse.Object.saveAll([me, other], master);
  return 'ok';
});

// Likes and stars (favourites) of an event, which only its author may write: likeEvent / unlikeEvent
// change the event's likeUsers, starEvent / unstarEvent its favoriteUsers and the user's
// favoriteEvents. A new like or star tells the host.
function eventToggle(relation, userRelation, add, action, verb) {
  return async req => {
    const me = currentUser(req);
    const event = await new Parse.Query('Event').include('author').get(req.params.eventId, master);
    const already = await event.relation(relation).query().equalTo('objectId', me.id).first(master);
    event.relation(relation)[add ? 'add' : 'remove'](me);
    if (userRelation) me.relation(userRelation)[add ? 'add' : 'remove'](event);
    await Parse.Object.saveAll(userRelation ? [event, me] : [event], master);
    const host = event.get('author');
    if (add && !already && host && host.id !== me.id)
      await notify(host, me, action, event.id, `${shortName(me)} ${verb} ${event.get('title') || 'your event'}`);
    return 'ok';
  };
}
Parse.Cloud.define('likeEvent', eventToggle('likeUsers', null, true, LIKE_EVENT, 'likes'));
Parse.Cloud.define('unlikeEvent', eventToggle('likeUsers', null, false));
Parse.Cloud.define('starEvent', eventToggle('favoriteUsers', 'favoriteEvents', true, STAR_EVENT, 'starred'));
Parse.Cloud.define('unstarEvent', eventToggle('favoriteUsers', 'favoriteEvents', false));

// A guest's review of an event: the review names the host in `user`, goes into the event's `reviews`,
// and updates the event's rateAVG and the host's hosterRateAVG (means of the three rates).
Parse.Cloud.define('createReview', async req => {
  const me = currentUser(req);
  const { eventId, foodRate, locationRate, cortesyRate, review } = req.params;
  const rates = [foodRate, locationRate, cortesyRate].map(Number);
  if (rates.some(r => !(r >= 1 && r <= 5))) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'Rates go from 1 to 5');
  const event = await new Parse.Query('Event').include('author').get(eventId, master);
  const host = event.get('author');
  const r = new Parse.Object('Review', { event, author: me, user: host, foodRate: rates[0], locationRate: rates[1],
    cortesyRate: rates[2], review: String(review || ''), status: 1 });
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  r.setACL(acl);
  await r.save(null, master);

  const mean = o => (o.get('foodRate') + o.get('locationRate') + o.get('cortesyRate')) / 3;
  const visible = () => new Parse.Query('Review').equalTo('status', 1).limit(1000);
  event.relation('reviews').add(r);
  event.set('rateAVG', average(await visible().equalTo('event', event).find(master), mean));
  await event.save(null, master);
  host.set('hosterRateAVG', average(await visible().equalTo('user', host).find(master), mean));
  await host.save(null, master);
  await notify(host, me, NEW_REVIEW, event.id, `${shortName(me)} reviewed ${event.get('title') || 'your event'}`);
  return r.id;
});

// The app ignores an error whose message is "-1" and goes on with the next reservation: that is the
// answer for a reservation already cancelled.
Parse.Cloud.define('cancelReservation', async req => {
  const me = currentUser(req);
  const r = await new Parse.Query('Reservation').include('event').get(req.params.reservationId, master);
  if (!r.get('user') || r.get('user').id !== me.id) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not your reservation');
  if (r.get('status') > 1) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, '-1');
  r.set('status', CANCELLED);
  await r.save(null, master);
  const event = r.get('event');
  event.set('persons', Math.max(0, (event.get('persons') || 0) - (r.get('numberPersons') || 0)));
  event.set('isSoldOut', false);
  await event.save(null, master);
  return 'ok';
});

// Only its author may write an event, so a new booking reaches the event here: the event's
// `reservations`, `persons` and `isSoldOut`.
Parse.Cloud.afterSave('Reservation', async req => {
  const r = req.object;
  if (req.original || !r.get('event') || r.get('status') > 1) return;
  const event = await new Parse.Query('Event').get(r.get('event').id, master);
  const persons = (event.get('persons') || 0) + (r.get('numberPersons') || 0);
  event.relation('reservations').add(r);
  event.set('persons', persons);
  event.set('isSoldOut', persons >= (event.get('maxPersons') || Infinity));
  await event.save(null, master);
});

// A host's feedback on a guest: linked from the reservation, and the guest's guestRateAVG updated.
Parse.Cloud.afterSave('Feedback', async req => {
  const f = req.object;
  if (!req.original && f.get('reservation')) {
    const r = await new Parse.Query('Reservation').get(f.get('reservation').id, master);
    r.set('feedback', f);
    await r.save(null, master);
  }
  if (!f.get('user')) return;
  const guest = await new Parse.Query(Parse.User).get(f.get('user').id, master);
  const list = await new Parse.Query('Feedback').equalTo('user', guest).equalTo('status', 1).limit(1000).find(master);
  guest.set('guestRateAVG', average(list, o => o.get('rate') || 0));
  await guest.save(null, master);
});

// Each of the two users owns one MessageBox per conversation (found by owner and the two users in
// either order); a new message goes into both, unread for the recipient.
Parse.Cloud.afterSave('Message', async req => {
  const m = req.object;
  if (req.original || !m.get('fromUser') || !m.get('toUser')) return;
  const user = key => new Parse.Query(Parse.User).get(m.get(key).id, master);
  const [sender, recipient] = await Promise.all([user('fromUser'), user('toUser')]);
  let recipientBox;
  for (const owner of [sender, recipient]) {
    const q = (a, b) => new Parse.Query('MessageBox').equalTo('owner', owner).equalTo('fromUser', a).equalTo('toUser', b);
    let box = await Parse.Query.or(q(sender, recipient), q(recipient, sender)).first(master);
    if (!box) {
      box = new Parse.Object('MessageBox', { owner, fromUser: sender, toUser: recipient });
      box.setACL(new Parse.ACL(owner));
    }
    box.relation('messages').add(m);
    box.set('read', owner.id === sender.id);
    await box.save(null, master);
    owner.relation('messageBoxes').add(box);
    await owner.save(null, master);
    recipientBox = box;
  }
  await notify(recipient, sender, NEW_MESSAGE, recipientBox.id, `${shortName(sender)}: ${m.get('body') || ''}`);
});

// The text search (Home) matches single lowercase words of an event's title and description, or
// a hashtag (an empty list at least: PostgreSQL finds nothing when a column of the query is missing).
Parse.Cloud.beforeSave('Event', req => {
  const e = req.object;
  if (e.get('hashtags') === undefined) e.set('hashtags', []);
  if (!e.dirty('title') && !e.dirty('description')) return;
  const text = `${e.get('title') || ''} ${e.get('description') || ''}`.toLowerCase();
  e.set('words', [...new Set(text.match(/[\p{L}\p{N}]+/gu) || [])]);
});

// The app searches with whereEqualTo("words"/"hashtags", word), which on an array column means "contains"
// (as on MongoDB); parse-server on PostgreSQL fails on it, so the condition is asked as $all.
function arrayContains(where) {
  for (const [key, value] of Object.entries(where || {})) {
    if ((key === 'words' || key === 'hashtags') && typeof value === 'string') where[key] = { $all: [value] };
    if (key === '$or' || key === '$and') value.forEach(arrayContains);
  }
}
Parse.Cloud.beforeFind('Event', req => arrayContains(req.query._where));

// Stand-in for a MongoDB server used for development and tests: the part of the mongo shell that
// $eval scripts use (db.<name> / db.getCollection(name) with find, sort, limit, skip, toArray,
// count and aggregate). Every answer comes from the stand-in's own command handling (__server).
var Document = Java.type('de.bwaldvogel.mongo.bson.Document');
var ArrayList = Java.type('java.util.ArrayList');

function toBson(v) {
	if (v === null || v === undefined) return null;
	if (Java.isJavaObject(v)) return v;
	if (Array.isArray(v)) {
		var list = new ArrayList();
		v.forEach(function(e) { list.add(toBson(e)); });
		return list;
	}
	if (v instanceof Date) return __server.date(v.getTime());
	if (v instanceof RegExp) return __server.regex(v.source, (v.ignoreCase ? 'i' : '') + (v.multiline ? 'm' : ''));
	if (typeof v === 'number') return __server.number(v);
	if (typeof v === 'object') {
		var d = new Document();
		for (var k in v) d.put(k, toBson(v[k]));
		return d;
	}
	return v;
}

function Cursor(command) {
	this.command = command;
}
Cursor.prototype.sort = function(s) { this.command.put('sort', toBson(s)); return this; };
Cursor.prototype.limit = function(n) { this.command.put('limit', toBson(n)); return this; };
Cursor.prototype.skip = function(n) { this.command.put('skip', toBson(n)); return this; };
Cursor.prototype.toArray = function() { return __server.documents(this.command); };
Cursor.prototype.count = function() {
	var count = new Document('count', this.command.get('find'));
	count.put('query', this.command.get('filter'));
	return __server.command(count).get('n');
};

function Collection(name) {
	this.name = name;
}
Collection.prototype.find = function(filter, projection) {
	var find = new Document('find', this.name);
	find.put('filter', toBson(filter || {}));
	if (projection) find.put('projection', toBson(projection));
	return new Cursor(find);
};
Collection.prototype.count = function(filter) { return this.find(filter).count(); };
Collection.prototype.aggregate = function(pipeline) {
	var aggregate = new Document('aggregate', this.name);
	aggregate.put('pipeline', toBson(Array.isArray(pipeline) ? pipeline : Array.prototype.slice.call(arguments)));
	aggregate.put('cursor', new Document());
	var documents = __server.documents(aggregate);
	return { toArray: function() { return documents; }, __documents: documents };
};

var db = {
	getCollection: function(name) { return new Collection(name); },
	__noSuchProperty__: function(name) { return new Collection(name); }
};

(function(result) {
	if (result instanceof Cursor) return result.toArray();
	if (result && result.__documents) return result.__documents;
	return toBson(result);
})(eval(__code));

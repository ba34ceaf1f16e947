// The native bridge. A call goes out through prompt(); native code answers through the hooks
// JSBridge.onCallback, FendeDexClient.onDownloadStateChange, FendeDexClient.onSetImage and
// XMLHttpRequest.setProperties.
var JSBridge = {
  seq: 0,
  callbacks: {},
  call: function (clz, method, args, callback) {
    if (callback) {
      var id = ++JSBridge.seq;
      JSBridge.callbacks[id] = callback;
      args = args || {};
      args.callbackId = id;
    }
    var request = { clz: clz, method: method };
    if (args) request.args = args;
    return prompt(JSON.stringify(request));
  },
  onCallback: function (id, result) {
    var callback = JSBridge.callbacks[id];
    delete JSBridge.callbacks[id];
    if (callback) callback(result);
  }
};

var STATE_LABELS = ['下载', '打开', '更新', '暂停', '继续', '安装', '安装'];

var FendeDexClient = {
  call: function (method, args, callback) {
    return JSBridge.call('FendeDexClient', method, args, callback);
  },
  // state: 0 not downloaded, 1 installed, 2 update, 3 downloading, 4 stopped, 5 and 6 downloaded
  onDownloadStateChange: function (pkg, versionCode, state) {
    var buttons = document.querySelectorAll('button[data-pkg="' + pkg + '"]');
    for (var i = 0; i < buttons.length; i++) {
      buttons[i].setAttribute('data-state', state);
      buttons[i].innerHTML = STATE_LABELS[state];
    }
  },
  onSetImage: function (name) {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
      if (images[i].src.indexOf(name + '?') != -1) images[i].src = images[i].src;
    }
  }
};

// XMLHttpRequest through native code, so pages on file:// reach the API server.
(function () {
  // Native code keeps the requests of all pages by id: each page counts on from its load time (ms, times
  // 1000), so ids stay unique across pages and within the int range that native code reads.
  var requests = {}, seq = (new Date().getTime() % 2000000) * 1000;
  function NativeXMLHttpRequest() {
    this.id = ++seq;
    this.readyState = 0;
    requests[this.id] = this;
  }
  function call(method, args) {
    return JSBridge.call('XMLHttpRequest', method, args);
  }
  NativeXMLHttpRequest.prototype.open = function (method, url) {
    this.readyState = 1;
    call('open', { id: this.id, method: method, url: url, userAgent: navigator.userAgent, referer: location.href });
  };
  NativeXMLHttpRequest.prototype.setRequestHeader = function (name, value) {
    call('setRequestHeader', { id: this.id, name: name, value: value });
  };
  NativeXMLHttpRequest.prototype.send = function (data) {
    var args = { id: this.id };
    if (data != null) args.data = data;
    call('send', args);
  };
  NativeXMLHttpRequest.prototype.abort = function () {
    call('abort', { id: this.id });
  };
  NativeXMLHttpRequest.prototype.getResponseHeader = function (name) {
    return this.headers ? this.headers[name] : null;
  };
  NativeXMLHttpRequest.setProperties = function (properties) {
    var request = requests[properties.id];
    if (!request) return;
    for (var key in properties) request[key] = properties[key];
    if (request.readyState == 4) delete requests[properties.id];
    if (request.onreadystatechange) request.onreadystatechange();
  };
  window.XMLHttpRequest = NativeXMLHttpRequest;
})();

function param(name) {
  var match = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
  return match ? decodeURIComponent(match[1]) : null;
}

var imageDir = null;

// An icon in the image-intercept form: native code fetches it into the image folder when missing.
function icon(game) {
  if (imageDir == null) imageDir = FendeDexClient.call('getImgCacheDir', {});
  return '<img width="48" height="48" src="' + imageDir + '/' + game.packageName + '.png?url=' + game.logoImagePath + '">';
}

function onAction(button) {
  var game = findGame(button.getAttribute('data-pkg'));
  var args = { pkgName: game.packageName, versionCode: game.versionCode };
  var state = parseInt(button.getAttribute('data-state'), 10);
  if (state == 0 || state == 2) FendeDexClient.call('downloadApp', { jsonObj: game }, function () {});
  else if (state == 3) {
    // native code pauses and resumes without telling the page: it shows the new state itself
    FendeDexClient.call('stopDownloadTask', args);
    FendeDexClient.onDownloadStateChange(game.packageName, game.versionCode, 4);
  } else if (state == 4) FendeDexClient.call('resumeDownloadTask', args, function () {
    FendeDexClient.onDownloadStateChange(game.packageName, game.versionCode, 3);
  });
  else if (state == 1) FendeDexClient.call('startupApp', args);
  else FendeDexClient.call('installApp', args);
}

function gameRow(game) {
  return '<li>' + icon(game) + ' <a href="game_detail.html?pkg=' + game.packageName + '">' + game.gameName +
    '</a> v' + game.versionName + ' <button data-pkg="' + game.packageName + '" data-state="0" onclick="onAction(this)">' +
    STATE_LABELS[0] + '</button></li>';
}

function showLinks(id, items, page) {
  var html = '';
  for (var i = 0; i < items.length; i++)
    html += '<li><a href="' + page + '?id=' + items[i].id + '">' + items[i].title + '</a></li>';
  document.getElementById(id).innerHTML = html;
}

function showGames(id, games) {
  var html = '';
  for (var i = 0; i < games.length; i++) html += gameRow(games[i]);
  document.getElementById(id).innerHTML = html;
  for (var j = 0; j < games.length; j++) {
    (function (game) {
      FendeDexClient.call('getPackageState', { pkgName: game.packageName, versionCode: game.versionCode }, function (r) {
        FendeDexClient.onDownloadStateChange(game.packageName, game.versionCode, parseInt(r.state, 10));
      });
    })(games[j]);
  }
}

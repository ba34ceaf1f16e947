// The store's games, albums and news as the pages show them.
var SERVER = 'http://127.0.0.1:18080';
var GAMES = [
  { gameId: 1001, packageName: 'com.fendedex.demo.blocks', gameName: '方块消除', versionName: '1.2', versionCode: 3,
    fileSize: 180000, gameType: 1, category: '休闲益智', description: '经典的方块消除游戏，新增限时模式。' },
  { gameId: 1002, packageName: 'com.fendedex.demo.racer', gameName: '极速赛车', versionName: '2.0', versionCode: 5,
    fileSize: 260000, gameType: 2, category: '赛车竞速', description: '全新赛道与车辆，支持重力感应。' },
  { gameId: 1003, packageName: 'com.fendedex.demo.quest', gameName: '勇者传说', versionName: '1.1', versionCode: 2,
    fileSize: 220000, gameType: 3, category: '角色扮演', description: '修复了存档问题，平衡了职业数值。' }
];
for (var i = 0; i < GAMES.length; i++) {
  GAMES[i].downUrl = SERVER + '/files/' + GAMES[i].packageName + '-' + GAMES[i].versionCode + '.apk';
  GAMES[i].logoImagePath = SERVER + '/files/' + GAMES[i].packageName + '.png';
}
var ALBUMS = [
  { id: 1, title: '经典休闲', games: ['com.fendedex.demo.blocks'] },
  { id: 2, title: '动作冒险', games: ['com.fendedex.demo.racer', 'com.fendedex.demo.quest'] }
];
var NEWS = [
  { id: 1, title: '极速赛车 2.0 上线', text: '新版加入三条赛道和五辆新车。' },
  { id: 2, title: '勇者传说 更新公告', text: '修复存档问题，平衡职业数值。' }
];

function findGame(pkg) {
  for (var i = 0; i < GAMES.length; i++) if (GAMES[i].packageName == pkg) return GAMES[i];
  return null;
}

function findById(list, id) {
  for (var i = 0; i < list.length; i++) if (list[i].id == id) return list[i];
  return null;
}

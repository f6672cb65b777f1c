/**
 * Texts of every screen, indexed [languageIndex]: 0 English for the bitmap font (lower case a-z,
 * digits and spaces only), 1 Chinese for the native font. "/n" breaks a line. TextBox lines hold
 * at most 11 characters and also wrap at the box width, so the texts are broken by hand to fit
 * the narrowest box that shows them (70 px for the dialog and level texts, 80 px for help).
 */
public final class StringTable {
  // quit-level prompt (-6), one line
  public static final String[] returnPrompt = {"quit this level", "确定退出本关吗？"};
  // exit prompt (-7)
  public static final String[] exitPrompt = {"exit game", "确定退出游戏吗？"};
  // about (-8), scrolls up by itself
  public static final String[] aboutText = {
      "fourteen/nmasters/neach keep/na style of/ntheir own/n/nwatch for/nan opening/nthen strike/n/nversion 1 0",
      "十四位武林宗师/n各守一门绝技。/n/n看准破绽再出手，/n逐一击败他们，/n成为一代宗师！/n/n版本 1.0"};
  public static final String[] pressAnyKey = {"press any key", "按任意键继续"};
  // help (-11); the Chinese box is 80 px wide
  public static final String[] helpText = {
      "how to play/n/nhold up/nor 2 to/nguard high/n/nhold down/nor 8 to/nguard low/n/nwhen the/nmaster is/nopen press/n5 or select/nto strike/n/nback pauses/n/n0 activates/nthe full/ngame",
      "操作说明/n/n按住上键/n或2键：/n防守上路/n/n按住下键/n或8键：/n防守下路/n/n对手露出/n破绽时，/n按5键或/n确定键/n出招攻击/n/n返回键：/n暂停游戏/n/n0键：/n开启正版"};
  // banner after the game was hidden (-16)
  public static final String[] resumeText = {"paused/n/npress ok/nto go on", "游戏暂停/n/n按确定键继续"};
  public static final String[] namePrompt = {"your name", "请输入你的名字"};
  // dialog before the level map (-22)
  public static final String[] npcGreeting = {
      "welcome/nyoung one/nfourteen/nmasters/nawait you/nwatch and/nstrike when/nthey open",
      "欢迎你，/n年轻人！/n十四位/n武林宗师/n正等着你/n去挑战。/n看准破绽/n再出手！"};
  // new game prompt (-24)
  public static final String[] newGamePrompt = {"erase your/nprogress", "重新开始将/n清除进度，/n确定吗？"};
  public static final String[] yesLabel = {"yes", "是"};
  public static final String[] noLabel = {"no", "否"};
  // sound question, volume, music, on, off
  public static final String[][] settingsLabels = {
      {"turn sound on", "volume", "music", "on", "off"},
      {"是否开启声音？", "音量", "音乐", "开", "关"}};
  // pause menu (-13): resume, help, settings, quit level
  public static final String[][] stageMenuLabels = {
      {"resume", "help", "settings", "quit level"},
      {"继续游戏", "游戏帮助", "游戏设置", "退出本关"}};
  // main menu: start, new game, rankings, settings, help, about, more games
  public static final String[][] menuLabels = {
      {"start", "new game", "rankings", "settings", "help", "about", "more games"},
      {"开始游戏", "新游戏", "排行榜", "游戏设置", "游戏帮助", "关于", "更多游戏"}};
  // Per level id. The last level, id 13, is three bouts in a row.
  public static final String[][] levelNames = {
      {"tai chi", "wing chun", "bagua palm", "xingyi", "shaolin", "mantis fist", "eagle claw",
          "drunken", "hung gar", "bajiquan", "monkey fist", "southern", "tongbei", "grandmaster"},
      {"太极宗师", "咏春宗师", "八卦宗师", "形意宗师", "少林武僧", "螳螂拳师", "鹰爪拳师",
          "醉拳高手", "洪拳师傅", "八极拳师", "猴拳高手", "南拳宗师", "通背拳师", "武林盟主"}};
  public static final String[][] levelDescriptions = {
      {"soft power", "short range", "circle walk", "straight in", "iron body", "quick hooks", "tight grip",
          "loose feet", "low stance", "close in", "jumps about", "hard fists", "long arms", "three bouts"},
      {"以柔克刚", "寸劲连环", "走转换掌", "半步崩拳", "铜头铁臂", "勾搂刁采", "擒拿锁扣",
          "醉中藏招", "桥手硬马", "贴身靠打", "灵动跳跃", "刚猛短打", "冷弹脆快", "三战连环"}};
  // level info (-23); the Chinese box is 70 px wide
  public static final String[][] levelIntros = {
      {"slow moves/nheavy hits/nbe patient", "short quick/nstrikes/nguard fast",
          "he circles/nthen turns/non you", "one step/none blow/nguard early",
          "hard as/niron/nhit often", "hooks high/nand low/nwatch well",
          "a tight/ngrip/ndo not wait", "sways then/nstrikes out/nof nowhere",
          "firm stance/nstrong arms/nguard low", "fights up/nclose/nstay sharp",
          "jumps and/nfeints/nkeep calm", "hard fists/nshort range/nguard high",
          "long arms/nfast snaps/nreact fast", "three/nmasters/nin a row"},
      {"出招缓慢，/n后劲绵长，/n耐心防守。", "拳短而快，/n连环不断，/n出手要快。",
          "绕步游走，/n转身突袭，/n看清方向。", "半步一拳，/n势如破竹，/n提早防守。",
          "铜头铁臂，/n硬接硬打，/n多攻几次。", "勾手上下，/n虚实难辨，/n看准再挡。",
          "擒拿锁扣，/n近身难缠，/n莫要迟疑。", "醉步摇晃，/n招从意外，/n沉住气。",
          "马步稳固，/n桥手刚硬，/n护好下路。", "贴身靠打，/n步步紧逼，/n保持清醒。",
          "上蹿下跳，/n虚招极多，/n冷静应对。", "拳势刚猛，/n短打凌厉，/n护好上路。",
          "双臂抡开，/n冷弹脆快，/n反应要快。", "三位宗师/n轮番上阵，/n一口气/n击败他们！"}};
  // result (-20): new record (the rank follows), no record
  public static final String[][] resultTitles = {{"new rank ", "no record"}, {"新纪录！名次：", "未进入排行榜"}};
  // locked, all open, next level open
  public static final String[][] unlockMessages = {{"locked", "all open", "level open"},
      {"本关未开启", "全部已开启", "下一关已开启！"}};
  // records, play again, level map
  public static final String[][] resultOptions = {{"records", "play again", "level map"},
      {"查看排行", "再玩一次", "关卡地图"}};
  // dialog after a level (-22), by outcome: won, lost, time up
  public static final String[][] sceneMessages = {
      {"well fought/nyou won/nthis bout", "you lost/nthis time/ntry again", "time is up/nstrike/nsooner"},
      {"好功夫！/n这一场/n你赢了。", "胜败乃/n兵家常事，/n再来一次！", "时间到了！/n下次出手/n要更快些。"}};
  // last level's save (-25): continue, start over
  public static final String[][] checkOptions = {{"continue", "start over"}, {"继续挑战", "重新开始"}};
  // the same for both languages
  public static final String[] softKeys = {"确定", "返回"};
}

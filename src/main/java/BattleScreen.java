/*
 * Runs a gauge-driven battle between a player side and groups of opponents. The player side is
 * index 0, the leader stored in PlayerData, followed by helpers drawn from GameData.unitTable.
 * Each opponent group is a leader tagged with aliveFlag followed by untagged members, built from
 * monster or hero tables. enter() builds both sides, and each update() call advances one frame by
 * dispatching on mode: gauges fill in mode -1 until a unit is ready, modes -2 to 3 choose an
 * action and a target, mode 7 plays it and applies damage on its hit frame, and modes 11 to 14
 * handle rewards, defeat, fleeing and helper return animations. Player units keep four gauge ints
 * each in fightState and opponents in damageSums, while status effects run as six value/timer
 * pairs per unit in hitTimers and dotTimers. Much of the state is static and read by other
 * screens, and the tables must be filled by loadBattleData and loadStrings before enter() reads
 * them.
 */
import com.app.platform.ui.Image;
import com.app.platform.ui.Painter;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class BattleScreen {
  /**
   * Rows of ints read last by loadBattleData. Rows 5, 6 and 7 give the per-decade bonus added by
   * growthHp, growthAtk and growthDef, and row 8 gives the bonus for the experience reward, each
   * indexed by (level - 1) / 10.
   */
  public static int[][] skillTable;
  /**
   * Four ints per player-side unit: main gauge, its maximum, second gauge, its maximum. A value of
   * -1 marks a gauge the unit does not use or a helper that has fallen.
   */
  public static int[] fightState;
  /**
   * Centre of the random opponent level: initUnitStats picks baseLevel - 1 or baseLevel and never
   * goes below 1.
   */
  public static byte baseLevel;
  private static int attributeCount;
  private static int recordCount;
  /**
   * Names read by loadStrings, indexed by the same hero id as the rows of heroData.
   */
  private static String[] unitNameTable;
  public static short[][] unitTable;
  /**
   * Monster id chosen for each group in a random battle, drawn from the first two entries of
   * PlayerData.enemyPool.
   */
  public static byte[] enemyIds;
  /**
   * Only row 1 of each growth table is read, through the columns termSquare, termLinear,
   * termConstant and termDivisor.
   */
  public static short[][] growthA;
  public static short[][] growthB;
  public static short[][] growthC;
  /**
   * Angle in degrees for each player unit; computeLayout seeds it and updateMoves turns each
   * helper 30 degrees every third frame.
   */
  public static short[] unitAngles;
  /**
   * Two shorts per helper id, copied by setupUnits into enemyPositions at index id * 2.
   */
  public static short[] positionTable;
  /**
   * Player units sit at 0 to unitCount - 1 and opponent i sits at unitCount + i; orderIndex holds
   * the depth order used for drawing.
   */
  public static Sprite[] actors;
  /**
   * Rows indexed by monster id. The code reads column 5 as the fill rate, 7 as the gauge maximum,
   * 9 as the sprite, 10 as the member count and 11 onward as the member kinds.
   */
  private static short[][] monsterData;
  private static short[][] monsterGrowth;
  private static short monsterAttrCount;
  private static short growthCount;
  /**
   * Rows indexed by hero id, laid out like monsterData except that members start at column 20 and
   * the level is in column 11.
   */
  private static short[][] heroData;
  public static short[][] baseStats;
  /**
   * Chooses the damage formula in performAttack and the playback in handleTurn. -100 marks a
   * command picked from the menu that is waiting for its confirmation in mode 0.
   */
  public static int battleState;
  private static Image gaugeImage = null;
  private static int menuIndex = 0;
  public static Sprite cancelButton = null;
  public static Sprite targetMarker = null;
  public static Sprite[] arrowButtons = null;
  /**
   * Menu entry that was confirmed last (0 to 5).
   */
  public static byte pendingCommand = -1;
  /**
   * Item chosen through MenuScreen, or -1. It is read as a row and column of
   * PlayerData.comboTable: 203 means row 2, column 3.
   */
  public static short selectedSkill = -1;
  /**
   * Bit 16. It is set on the leader's flags and on the kinds of tagged opponent leaders, and
   * isAlly tests for it; the low 16 bits carry the id.
   */
  public static int aliveFlag = 65536;
  /**
   * ORed into the kinds of helpers and members; at 0 it adds no bits, so those units never pass
   * isAlly.
   */
  public static int enemyFlag = 0;
  /**
   * Multiplies the experience reward in initUnitStats and computeDamageQueue.
   */
  public static short levelFactor = 1;
  /**
   * Set to an index to have mode 5 apply setLoadedStat to it; -1 when nothing is pending.
   */
  public static int pendingAction = -1;
  /**
   * Lets handleResult make one autoMode retry after a defeat; cleared again by mode 12 and by
   * releaseBattleMenu.
   */
  public static boolean retreated = false;
  /**
   * Eighteen names indexed by the monster id of a tagged opponent, so initUnitStats needs every id
   * drawn from enemyPool to be below 18.
   */
  private static final String[] MONSTER_NAMES = {"\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u6d77\u6c99\u6d3e",
      "\u6d77\u6c99\u6d3e", "\u6d77\u6c99\u6d3e", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
      "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175", "\u5143\u5175",
      "\u5143\u5175", "\u5143\u5175"};
  /**
   * A value of 1 is one of the conditions that lets checkEscape end a lost battle on screen 14.
   */
  public static byte battleType = 0;
  /**
   * Hero row used for each group in alt-data battles; it has two slots.
   */
  public static byte[] heroIds = new byte[2];
  /**
   * Number of groups in alt-data battles; it selects the row of formationsTable.
   */
  public static byte partySize = -1;
  // column indices of the growth tables: quadratic, linear, constant term and divisor
  public static byte termSquare = 0;
  public static byte termLinear = 1;
  public static byte termConstant = 2;
  public static byte termDivisor = 3;
  /**
   * Left edge of the row of helper slots in the HUD, set by initBattle.
   */
  private static int panelX = 0;
  private static int panelY = Layout.centerY + 105;
  /**
   * Guard chosen by resolveHit, or -1. calcDamage and calcCounter raise a weak hit to 1 only while
   * no guard is set, and handleEnemyCommand skips the guard once in state 12.
   */
  private static int pickedIdx = -1;
  /**
   * Set by effect 2048 through setGuard and cleared when a unit's health reaches 0 in applyDamage.
   * While it is set, handleTurn ends the exchange without the normal cooldown reset.
   */
  private static boolean guardFlag = false;
  private static Image uiImage = null;
  /**
   * Offset at which drawSelector places its four 11-pixel corner pieces.
   */
  private static int cornerSize = 11;
  /**
   * Two triples of stripe colours: the first for the index-2 bar and the second for the index-3
   * bar in drawStatusPanel.
   */
  private static int[] hpColors = {15095595, 14627607, 11935238, 2323965, 148476, 5522175};
  /**
   * Runs from 0 to 8 while the leader's index-3 stat is below a quarter of its maximum; the
   * index-3 bar is left out for values 4 to 8.
   */
  private static int blinkTimer = 0;
  /**
   * Flags for each player unit: aliveFlag for the leader, and for each helper its table id and pos
   * packed into two bytes.
   */
  public int[] unitFlags;
  /**
   * Amount added to a player unit's gauge on each tick.
   */
  public int[] gaugeStep;
  /**
   * Battle origin in map coordinates: the scroll position plus 180 horizontally, and
   * Layout.centerY vertically. Every formation offset is added to it.
   */
  private int originX;
  private int originY;
  /**
   * Number of skills at the front of the acting unit's defaultOrder row that are available;
   * countSkills computes it.
   */
  private byte learnedSkillCount;
  /**
   * First of the three skill rows shown; skillCursor is the highlighted row.
   */
  private byte skillScroll;
  private byte skillCursor;
  /**
   * The leader plus one for each helper.
   */
  public int unitCount;
  private int mode;
  /**
   * Per-helper cost taken from the leader's index-3 stat while the helper's gauge fills.
   */
  public int[] unitCosts;
  /**
   * Gauge steps counted for each helper since its cost was last charged; it has six slots.
   */
  public int[] unitTurns;
  /**
   * Number of entries in the reward queue; queueIndex is the entry being handled, -1 before the
   * first.
   */
  private byte queueSize;
  private byte queueIndex;
  /**
   * Level shown during the reward dialog; queueRepeat is the number of level steps the experience
   * will give.
   */
  private byte queueCounter;
  private byte queueRepeat;
  /**
   * Strip of 9-pixel status icons, one cell for each of the timer pairs 0 to 2.
   */
  private Image monsterImage;
  private Image background;
  private byte[] unitLevels;
  /**
   * Height of each opponent, used to place numbers and icons above its head.
   */
  private byte[] unitHeights;
  private byte[] orderIndex;
  /**
   * Six (value, timer) pairs per player unit. Pair 0 takes its value as a percent of the leader's
   * maximum, pair 1 stops the leader's gauge while its timer runs, and pair 2 takes a percent of a
   * helper's maximum health.
   */
  private int[][] hitTimers;
  /**
   * Six (value, timer) pairs per opponent. Pair 0 takes its value as a percent of a leader's
   * maximum, pair 1 stops gauges, and pair 2 takes a percent of a member's current health.
   */
  private int[][] dotTimers;
  /**
   * Two shorts per helper, taken from positionTable. setupBattle uses each pair as the name and id
   * of that helper's skill animation.
   */
  private short[] enemyPositions;
  /**
   * Stat row for each opponent. A tagged leader holds health at column 2 and its member count at
   * column 10; a member uses the GameData column indices.
   */
  private int[][] unitStats;
  /**
   * Reward queue. Entry 0 is experience, entry 1 is handed to GameScreen.giveReward, and any later
   * entries are items.
   */
  private int[] damageQueue;
  /**
   * Kind of each opponent: a tagged leader's monster or hero id with aliveFlag, or an untagged
   * member's packed record key.
   */
  private int[] unitKinds;
  private int[] attackGauge;
  /**
   * Four ints per opponent, laid out like fightState: main gauge, its maximum, second gauge, its
   * maximum.
   */
  private int[] damageSums;
  private int[] unitExp;
  /**
   * Maximum health of each opponent, used for the health card and for the percent damage of pair
   * 0.
   */
  private int[] unitMaxHp;
  /**
   * Offsets from the origin: heroPos for player units, enemyPos for opponents.
   */
  private int[][] heroPos;
  private int[][] enemyPos;
  /**
   * Size of each group, leader included.
   */
  private byte[] groupSizes;
  /**
   * Row of GameData.unitTable for helper i + 1.
   */
  public short[] groupIndex;
  public int enemyCount;
  private String[] unitNames;
  /**
   * Fifteen popup slots that share their index with effectBoxes; critical hits and evades place a
   * popup in the current slot.
   */
  public Sprite[] popupSprites = new Sprite[15];
  public Sprite guardEffect = null;
  /**
   * Step passed to the next animation advance; effect 8192 sets it to 2 and it goes back to 1 once
   * that animation ends.
   */
  private byte nextPhase = 1;
  /**
   * The acting player unit, or the player unit an opponent attacks; 100 means every player unit.
   */
  private int targetIndex = -1;
  private int prevTarget = -1;
  /**
   * The selected opponent; 100 means every opponent.
   */
  private int cursor = -1;
  private int prevCursor = -1;
  /**
   * Frame counter from 0 to 15 that drives the bobbing of the target arrows.
   */
  private int animTick = 0;
  private byte skillTotal = (byte) PlayerData.defaultOrder[0].length;
  /**
   * Row of PlayerData.statTable for the chosen skill, or -1.
   */
  public int selectedAction = -1;
  /**
   * Text ids of the two options in the summon menu.
   */
  private short[] menuTextIds = {116, 91};
  public boolean fightEnded = false;
  /**
   * Skill that advanceDialog shows next, or -1.
   */
  private byte hitDelay = -1;
  /**
   * Level steps still to show in the reward dialog.
   */
  private byte repeatCount = -1;
  private byte availableCount = 0;
  /**
   * Cost of the chosen skill or item, taken when the action starts.
   */
  private int damageValue = 0;
  public boolean canEscape = false;
  private int subTick = 0;
  /**
   * Index of the shared ring of 15 effect slots; each use advances it and it wraps back to 0.
   */
  private byte slot = 0;
  private boolean[] critFlags = new boolean[15];
  private Sprite[] effectSprites = new Sprite[15];
  /**
   * Per slot: remaining life, value, and screen x and y. Value -2 draws as 0, and life counts down
   * in drawBattle.
   */
  private int[][] effectBoxes = new int[15][4];
  /**
   * A slot whose attack missed is not drawn.
   */
  private boolean[] missFlags = new boolean[15];
  /**
   * Animation ids: the leader's skill and the shared item animation.
   */
  private short[] uiIds = {509, 520, 520};
  public SpriteAnimator[] skillAnimations = null;
  public SpriteAnimator guardAnimation = null;
  private Sprite commandMenu = null;
  private Sprite commandFrame = null;
  /**
   * Copy of damageQueue[0] taken in initEnemies so it can be restored later.
   */
  private int[] savedRewards = new int[1];
  /**
   * Percent chance that each tagged opponent adds an item drop; resetDropChance sets it for random
   * battles.
   */
  private byte dropChance = 0;
  /**
   * Group anchors for one, two and three groups, as {x, y} pairs; setupEnemies negates x when it
   * uses them.
   */
  private final byte[][][] formationsTable = {{{60, -13}}, {{60, -53}, {60, 27}}, {{60, -70}, {60, 44}, {60, -13}}};
  private boolean flashing = false;
  private int flashTick = 0;
  /**
   * Ring of 10 flash bars, each stored as {remaining height, y}.
   */
  private short[][] floatTexts = new short[10][2];
  private int floatIndex = 0;
  private short floatLife = 6;

  /**
   * Settles opponent v after a hit, but only while its actor's stopped flag is false. A tagged
   * leader at 0 health takes its whole group with it: it calls setStopped(false) on actors v to v
   * + unitStats[v][10], zeroes each member's health and plays anim 3 on the leader. A member at 0
   * is clamped and gets setStopped(false). A survivor returns to anim 0.
   */
  private void refreshUnit(int v) {
    if (!actors[unitCount + v].stopped) {
      if (isAlly(unitKinds[v])) {
        if (unitStats[v][2] <= 0) {
          unitStats[v][2] = 0;
          for (int i = v; i <= unitStats[v][10] + v; i++) {
            actors[unitCount + i].setStopped(false);
            if (!isAlly(unitKinds[i])) {
              unitStats[i][GameData.healthIndex] = 0;
            }
          }
          actors[unitCount + v].setAnim((byte) 3);
          return;
        }
        actors[unitCount + v].setAnim((byte) 0);
      } else if (unitStats[v][GameData.healthIndex] <= 0) {
        unitStats[v][GameData.healthIndex] = 0;
        actors[unitCount + v].setStopped(false);
      } else {
        actors[unitCount + v].setAnim((byte) 0);
      }
    }
  }

  /**
   * Keeps the low 16 bits, which drops the aliveFlag bit: 65536 | 7 gives 7.
   */
  private static short toUnsignedShort(int v) {
    return (short) (0xffff & v);
  }

  /**
   * Returns the tagged opponent whose group contains member. leaders has two slots, so the opponent list
   * must hold at most two tagged entries. With leaders at 0 and 3, member 2 gives 0 and member 4 gives
   * 3.
   */
  private byte groupLeaderOf(int member) {
    int[] leaders = new int[2];
    int count = 0;
    for (int i = 0; i < enemyCount; i++) {
      if (isAlly(unitKinds[i])) {
        leaders[count] = i;
        count++;
      }
    }
    return count == 1 ? (byte) leaders[0] : member >= leaders[0] && member < leaders[1] ? (byte) leaders[0] : (byte) leaders[1];
  }

  /**
   * When isTemplate is 0, reads column statIdx from the GameData.records row matching id and pos,
   * or 1 if no row matches. Any other value reads GameData.stats[statIdx] and ignores id and pos.
   */
  public static int lookupStat(int id, int pos, int statIdx, byte isTemplate) {
    return isTemplate == 0 ? findRecordValue(id, pos, GameData.records, statIdx) : GameData.stats[statIdx];
  }

  /**
   * Computes and applies one hit, picking the formula by battleState. The first index is always a
   * player-side unit and the second an opponent. States 1, 2 and the default damage the opponent
   * through applyDamage; states 10, 11 and 12 damage the player unit through damageUnit; -2 and -1
   * take 100 from the leader's index 2. Each formula result is scaled by a 90 to 110 percent roll,
   * so 50 becomes 45 to 55. applyBonus lets a hit that landed roll an on-hit effect.
   */
  private int performAttack(int attacker, int target, boolean applyBonus) {
    int damage = 0;
    critFlags[slot] = false;
    switch (battleState) {
      case -2:
      case -1:
        if (isAlly(unitFlags[attacker])) {
          healUnit(attacker, -100);
          damage = 100;
        }
        break;
      case 1:
      case 2:
        // Only the leader's flags pass isAlly here. For a skill, calcDamage is raised by statTable
        // column 2 percent: 50 with 20 gives 60 before the roll. For an item, the leader's attack
        // is multiplied by comboTable column 2 percent. A helper uses calcDamage alone.
        damage = (isAlly(unitFlags[attacker])
            ? selectedSkill == -1 ? calcDamage(attacker, target) * (PlayerData.statTable[selectedAction][2] + 100) / 100
            : PlayerData.computedStats[0][0] * PlayerData.comboTable[selectedSkill / 100][selectedSkill % 100][2] / 100
            : calcDamage(attacker, target)) * MathUtil.randomInRange(90, 110) / 100;
        if (damage != -2 && damage != 0 && applyBonus) {
          applyEffectOnTarget(true, attacker, target);
        }
        applyDamage(target, damage);
        break;
      case 10: {
        int counter;
        if (isAlly(unitFlags[attacker])) {
          // The leader evades with the chance in computedStats[attacker][4] and a helper with its
          // evadeIndex column. An evade shows popup anim 1 and deals 0.
          if (MathUtil.randomInRange(0, 100) < PlayerData.computedStats[attacker][4]) {
            popupSprites[slot].setPosAnim(actors[attacker].posX, actors[attacker].posY - 20, (byte) 1);
            popupSprites[slot].setStopped(true);
            counter = 0;
          } else {
            counter = calcCounter(attacker, target);
          }
        } else if (MathUtil.randomInRange(0, 100) < findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[attacker])),
            GameData.lowByte(toUnsignedShort(unitFlags[attacker])), GameData.unitTable, GameData.evadeIndex)) {
          popupSprites[slot].setPosAnim(actors[attacker].posX, actors[attacker].posY - 20, (byte) 1);
          popupSprites[slot].setStopped(true);
          counter = 0;
        } else {
          counter = calcCounter(attacker, target);
        }
        if (counter != -2 && counter != 0 && applyBonus && !isAlly(target)) {
          applyEffectOnTarget(false, attacker, target);
        }
        damage = MathUtil.randomInRange(90, 110) * counter / 100;
        damageUnit(attacker, damage);
        break;
      }
      case 11:
      case 12:
        // A tagged opponent's hit is scaled by its column 14 percent: a counter of 40 with 150
        // gives 60 before the roll.
        damage = (isAlly(unitKinds[target]) ? calcCounter(attacker, target) * unitStats[target][14] / 100
            : calcCounter(attacker, target)) * MathUtil.randomInRange(90, 110) / 100;
        if (damage != -2 && damage != 0 && applyBonus) {
          applyEffectOnTarget(false, attacker, target);
        }
        damageUnit(attacker, damage);
        break;
      default:
        // The opponent evades with the chance in column 4 for a tagged leader or in evadeIndex for
        // a member; on an evade the damage stays 0.
        if (isAlly(unitKinds[target])) {
          if (MathUtil.randomInRange(0, 100) >= unitStats[target][4]) {
            damage = calcDamage(attacker, target);
          }
        } else if (MathUtil.randomInRange(0, 100) >= unitStats[target][GameData.evadeIndex]) {
          damage = calcDamage(attacker, target);
        }
        damage = damage * MathUtil.randomInRange(90, 110) / 100;
        if (damage != -2 && damage != 0 && applyBonus) {
          applyEffectOnTarget(true, attacker, target);
        }
        applyDamage(target, damage);
        break;
    }
    return damage;
  }

  /**
   * Returns column col of the first row whose idIndex and posIndex columns match. When no row
   * matches it returns 1, so a missing row reads as 1 rather than failing.
   */
  private static int findRecordValue(int id, int pos, short[][] arr, int col) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i][GameData.idIndex] == id && arr[i][GameData.posIndex] == pos) {
        return arr[i][col];
      }
    }
    return 1;
  }

  /**
   * Returns the first guard candidate whose damage * 1000 / column col equals ratio, or -1. The
   * player side scans helpers 1 to unitCount - 1 whose second gauge is full; the other side scans
   * the members of attkIndex's group.
   */
  private int findTarget(boolean isPlayer, int damage, int ratio, short col, int attkIndex) {
    int i;
    if (isPlayer) {
      for (i = 1; i < unitCount; i++) {
        if (fightState[(i << 2) + 2] >= fightState[(i << 2) + 3] && fightState[(i << 2) + 2] != -1
            && damage * 1000 / findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])),
                GameData.lowByte(toUnsignedShort(unitFlags[i])), GameData.unitTable, col) == ratio) {
          return i;
        }
      }
    } else {
      for (i = attkIndex + 1; i <= unitStats[attkIndex][10] + attkIndex; i++) {
        if (damageSums[(i << 2) + 2] >= damageSums[(i << 2) + 3] && damageSums[(i << 2) + 2] != -1
            && damage * 1000 / unitStats[i][col] == ratio) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns the first of the N values that is at least threshold, or -100 when none is; with N at
   * 0 it returns values[0] without checking it. Values {5, 12, 20} give 12 for threshold 10 and
   * -100 for threshold 25.
   */
  private static int pickValue(int[] values, int N, int threshold) {
    if (N != 0) {
      for (int i = 0; i < N; i++) {
        if (values[i] >= threshold) {
          return values[i];
        }
        if (i == N - 1) {
          return -100;
        }
      }
      return -100;
    }
    return values[0];
  }

  /**
   * Puts a floating number into the current effect slot and returns the amount without any
   * critical boost. When isAlly is true the number sits at +20/-20 from the sprite; otherwise it
   * sits above opponent idx at that opponent's height. With applyBonus, a critical roll shows
   * amount * 120 / 100 (50 shows 60) and may raise a popup; the chance is read from the unit that
   * idx names. Positions are stored in screen space by subtracting the map scroll.
   */
  private short showDamage(Sprite sprite, boolean isAlly, int amount, boolean applyBonus, int idx) {
    int x;
    int y;
    if (isAlly) {
      x = sprite.posX + 20;
      y = sprite.posY - 20;
    } else {
      x = sprite.posX - 5;
      y = sprite.posY - unitHeights[idx];
    }
    effectBoxes[slot][0] = 20;
    short shown;
    // Zero or less is stored as -2, which drawDamage draws as 0. The slot does not advance in this
    // case, so the next effect overwrites it.
    if (amount <= 0) {
      effectBoxes[slot][1] = -2;
      effectBoxes[slot][2] = x - MapView.getScrollX();
      effectBoxes[slot][3] = y - MapView.getScrollY();
      shown = 0;
    } else {
      if (applyBonus) {
        if (!isAlly) {
          if (isAlly(unitFlags[idx])) {
            if (MathUtil.randomInRange(0, 100) < PlayerData.currentStats[idx][6]) {
              effectBoxes[slot][1] = amount * 120 / 100;
              critFlags[slot] = true;
              popupSprites[slot].setPosAnim(actors[unitCount + idx].posX, actors[unitCount + idx].posY - unitHeights[idx] - 20, (byte) 0);
              popupSprites[slot].setStopped(true);
            } else {
              effectBoxes[slot][1] = amount;
            }
          } else if (MathUtil.randomInRange(0, 100) < findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[idx])),
              GameData.lowByte(toUnsignedShort(unitFlags[idx])), GameData.unitTable, GameData.critIndex)) {
            effectBoxes[slot][1] = amount * 120 / 100;
            critFlags[slot] = true;
          } else {
            effectBoxes[slot][1] = amount;
          }
        } else if (isAlly(unitKinds[idx])) {
          if (MathUtil.randomInRange(0, 100) < unitStats[idx][6]) {
            effectBoxes[slot][1] = amount * 120 / 100;
            critFlags[slot] = true;
            popupSprites[slot].setPosAnim(actors[idx].posX, actors[idx].posY - 20, (byte) 0);
            popupSprites[slot].setStopped(true);
          } else {
            effectBoxes[slot][1] = amount;
          }
        } else if (MathUtil.randomInRange(0, 100) < unitStats[idx][GameData.critIndex]) {
          effectBoxes[slot][1] = amount * 120 / 100;
          critFlags[slot] = true;
          popupSprites[slot].setPosAnim(actors[idx].posX, actors[idx].posY - 20, (byte) 0);
          popupSprites[slot].setStopped(true);
        } else {
          effectBoxes[slot][1] = amount;
        }
      } else {
        effectBoxes[slot][1] = amount;
      }
      effectBoxes[slot][2] = x - MapView.getScrollX();
      effectBoxes[slot][3] = y - MapView.getScrollY();
      slot++;
      if (slot >= 15) {
        slot = 0;
      }
      shown = (short) amount;
    }
    return shown;
  }

  /**
   * Lowers opponent targetIdx: column 2 for a tagged leader, healthIndex for a member. The value
   * may go below 0 here and is clamped later by refreshUnit. Reaching 0 also clears guardFlag.
   */
  private void applyDamage(int targetIdx, int amount) {
    if (isAlly(unitKinds[targetIdx])) {
      unitStats[targetIdx][2] -= amount;
      if (unitStats[targetIdx][2] <= 0) {
        guardFlag = false;
      }
    } else {
      unitStats[targetIdx][GameData.healthIndex] -= amount;
      if (unitStats[targetIdx][GameData.healthIndex] <= 0) {
        guardFlag = false;
      }
    }
  }

  /**
   * Plays the hurt reaction and records the hit in the current effect slot. attacker is always a
   * player-side index and target an opponent index. When isPlayer is true the player side struck,
   * so the opponent flinches (every opponent when cursor is 100). Otherwise the player unit
   * flinches (every one when targetIndex is 100) and a flash bar is queued. showSkill also places
   * the hit spark.
   */
  private void showHitEffect(int attacker, int target, boolean isPlayer, boolean showSkill, boolean applyDmg, boolean miss) {
    int x;
    int y;
    if (!isPlayer) {
      addFloatText(0, false);
      if (targetIndex == 100) {
        for (int i = 0; i < unitCount; i++) {
          if ((battleState != -2 || battleState != -1) && !actors[i].stopped && isAlly(unitFlags[i])) {
            actors[i].setAnim((byte) 2);
            actors[i].frame = 1;
          }
        }
        x = actors[attacker].posX - 5;
        y = actors[attacker].posY;
      } else {
        if ((battleState != -2 || battleState != -1) && !actors[attacker].stopped && isAlly(unitFlags[attacker])) {
          actors[attacker].setAnim((byte) 2);
          actors[attacker].frame = 1;
        }
        x = actors[attacker].posX - 5;
        y = actors[attacker].posY + 20;
      }
    } else {
      if (attacker == 0) {
        addFloatText(attacker, false);
      }
      if (cursor == 100) {
        for (int i = 0; i < enemyCount; i++) {
          if (!actors[unitCount + i].stopped) {
            actors[unitCount + i].setAnim((byte) 2);
            actors[unitCount + i].frame = 1;
          }
        }
      } else if (!actors[unitCount + target].stopped) {
        actors[unitCount + target].setAnim((byte) 2);
        actors[unitCount + target].frame = 1;
      }
      x = actors[unitCount + target].posX + 20;
      y = actors[unitCount + target].posY - 20;
    }
    // The miss path is the one finishVictory uses. It sets a life of 10 instead of 20, so the
    // number shows half as long, and it shows and then zeroes the opponent's column 2 and calls
    // setStopped(false) on it.
    if (miss) {
      effectBoxes[slot][0] = 10;
      effectBoxes[slot][1] = unitStats[target][2];
      effectBoxes[slot][2] = x - MapView.getScrollX() - 20;
      effectBoxes[slot][3] = y - MapView.getScrollY() - unitHeights[target] + 10;
      if (unitStats[target][2] > 0) {
        unitStats[target][2] = 0;
        actors[unitCount + target].setStopped(false);
      }
    } else {
      // performAttack changes health and may set critFlags and popups for this same slot before
      // the slot advances below.
      int damage = performAttack(attacker, target, applyDmg);
      effectBoxes[slot][0] = 20;
      effectBoxes[slot][1] = damage;
      if (!isPlayer) {
        effectBoxes[slot][2] = x - MapView.getScrollX() + 10;
        effectBoxes[slot][3] = y - MapView.getScrollY();
      } else {
        effectBoxes[slot][2] = x - MapView.getScrollX() - 20;
        effectBoxes[slot][3] = y - MapView.getScrollY() - unitHeights[target] + 10;
      }
    }
    if (showSkill) {
      if (!isPlayer) {
        effectSprites[slot].setPosAnim(x + 5, y - 10, (byte) 0);
        effectSprites[slot].setStopped(true);
      } else {
        effectSprites[slot].setPosAnim(x + 3, y - 5, (byte) 0);
        effectSprites[slot].setStopped(true);
      }
    }
    // The slot always advances here, even when showDamage left it in place.
    slot++;
    if (slot >= 15) {
      slot = 0;
    }
  }

  /**
   * Unlike findRecordValue, it does not stop at the first match: every row with this id and pos
   * gets val.
   */
  private static void setRecordValue(int id, int pos, short[][] arr, int col, short val) {
    for (int i = 0; i < arr.length; i++) {
      if (arr[i][GameData.idIndex] == id && arr[i][GameData.posIndex] == pos) {
        arr[i][col] = val;
      }
    }
  }

  /**
   * Sets up gauges, fill rate and cost for one unit from a table row keyed by the high and low
   * bytes of keys[index]. Column slot1Index picks the gauges: 1 uses the second only, 2 and 4 the
   * main only, 3 and 5 both. With isReset true (player side) only row groupIndex[index - 1] is
   * read, gauges start at a random point up to half their maximum (1000 gives 0 to 500), and
   * actors[index] is loaded. With isReset false (opponents) all rows are searched, gauges start at
   * 0, and actors[unitCount + index] is loaded.
   */
  private void loadUnitSlot(int index, short[][] slots, int[] keys, int[] fields, int[] out, int[] refs, boolean isReset) {
    short key = toUnsignedShort(keys[index]);
    if (isReset) {
      // When the row does not match the key nothing is set, and the -1 values from setupBattle
      // remain.
      if (slots[groupIndex[index - 1]][GameData.idIndex] == GameData.highByte(key)
          && slots[groupIndex[index - 1]][GameData.posIndex] == GameData.lowByte(key)) {
        switch (slots[groupIndex[index - 1]][GameData.slot1Index]) {
          case 1:
            fields[(index << 2) + 3] = slots[groupIndex[index - 1]][GameData.gaugeMaxIndex];
            fields[(index << 2) + 2] = MathUtil.randomInRange(0, fields[(index << 2) + 3] / 2);
            break;
          case 2:
          case 4:
            fields[(index << 2) + 1] = slots[groupIndex[index - 1]][GameData.gaugeMaxIndex];
            fields[index << 2] = MathUtil.randomInRange(0, fields[(index << 2) + 1] / 2);
            break;
          case 3:
          case 5:
            fields[(index << 2) + 1] = slots[groupIndex[index - 1]][GameData.gaugeMaxIndex];
            fields[index << 2] = MathUtil.randomInRange(0, fields[(index << 2) + 1] / 2);
            fields[(index << 2) + 3] = slots[groupIndex[index - 1]][GameData.gaugeMaxIndex];
            // Kinds 3 and 5 start the second gauge at the same random point as the main gauge.
            fields[(index << 2) + 2] = fields[index << 2];
            break;
          default:
            break;
        }
        refs[index] = slots[groupIndex[index - 1]][GameData.costIndex];
        out[index] = slots[groupIndex[index - 1]][GameData.speedIndex];
        actors[index] = ResourceLoader.loadSprite(slots[groupIndex[index - 1]][GameData.spriteIndex]);
      }
    } else {
      for (int i = 0; i < slots.length; i++) {
        if (slots[i][GameData.idIndex] == GameData.highByte(key) && slots[i][GameData.posIndex] == GameData.lowByte(key)) {
          switch (slots[i][GameData.slot1Index]) {
            case 1:
              fields[(index << 2) + 2] = 0;
              fields[(index << 2) + 3] = slots[i][GameData.gaugeMaxIndex];
              break;
            case 2:
            case 4:
              fields[index << 2] = 0;
              fields[(index << 2) + 1] = slots[i][GameData.gaugeMaxIndex];
              break;
            case 3:
            case 5:
              fields[index << 2] = 0;
              fields[(index << 2) + 1] = slots[i][GameData.gaugeMaxIndex];
              fields[(index << 2) + 2] = 0;
              fields[(index << 2) + 3] = slots[i][GameData.gaugeMaxIndex];
              break;
            default:
              break;
          }
          refs[index] = 0;
          out[index] = slots[i][GameData.speedIndex];
          actors[unitCount + index] = ResourceLoader.loadSprite(slots[i][GameData.spriteIndex]);
        }
      }
    }
  }

  /**
   * Draws the number in slot i. The y offset of -40 plus life makes it rise by 1 pixel per frame
   * as life counts down: life 20 draws 20 above the anchor and life 1 draws 39 above it. Values -1
   * and 0 draw nothing, -2 draws 0, and a negative value gets a 13 by 18 sign glyph 35 pixels to
   * its left.
   */
  private void drawDamage(Painter g, int i) {
    if (effectBoxes[i][1] != -1 && effectBoxes[i][1] != 0) {
      if (effectBoxes[i][1] == -2) {
        drawLabel(g, 0, effectBoxes[i][2], effectBoxes[i][3] - 20 - 20 + effectBoxes[i][0], 17);
      } else {
        if (effectBoxes[i][1] < 0) {
          GameHud.drawImageRegion(g, ResourceLoader.extraImages[1], 130, 0, 13, 18, 0, effectBoxes[i][2] - 35,
              effectBoxes[i][3] - 20 - 20 + effectBoxes[i][0]);
        }
        drawLabel(g, Math.abs(effectBoxes[i][1]), effectBoxes[i][2], effectBoxes[i][3] - 20 - 20 + effectBoxes[i][0], 17);
      }
    }
  }

  /**
   * Draws the same 11 by 11 corner region four times with transforms 0 to 3, offset by cornerSize,
   * to frame a 22-pixel square from x, y.
   */
  public static void drawSelector(Painter g, int x, int y) {
    GameHud.drawImageRegion(g, uiImage, 15, 39, 11, 11, 0, x + cornerSize, y + cornerSize);
    GameHud.drawImageRegion(g, uiImage, 15, 39, 11, 11, 2, x, y + cornerSize);
    GameHud.drawImageRegion(g, uiImage, 15, 39, 11, 11, 1, x + cornerSize, y);
    GameHud.drawImageRegion(g, uiImage, 15, 39, 11, 11, 3, x, y);
  }

  /**
   * Draws the number through GameHud.drawNumber, then a 15 by 23 region to its left, shifted by
   * half of drawNumber's result times 15, plus 15 more.
   */
  private static void drawLabel(Painter g, int number, int x, int y, int anchor) {
    GameHud.drawImageRegion(g, ResourceLoader.extraImages[3], 165, 0, 15, 23, 0,
        x - (GameHud.drawNumber(g, number, x, y, 3, anchor) * 15 >> 1) - 15, y);
  }

  /**
   * Three one-pixel lines, w wide, stacked with the colours in order from top to bottom.
   */
  private static void drawStripes(Painter g, int x, int y, int c1, int c2, int c3, int w) {
    g.setColor(c1);
    g.drawLine(x, y, x + w, y);
    g.setColor(c2);
    g.drawLine(x, y + 1, x + w, y + 1);
    g.setColor(c3);
    g.drawLine(x, y + 2, x + w, y + 2);
  }

  /**
   * Draws times nested rectangles, each one pixel inside the last; the outermost uses c2 and the
   * colours alternate inward.
   */
  public static void drawFrame(Painter g, int x, int y, int c1, int c2, int width, int height, int times) {
    for (int i = 0; i < times; i++) {
      g.setColor(i % 2 == 0 ? c2 : c1);
      g.drawRect(x + i, y + i, width - i * 2, height - i * 2);
    }
  }

  /**
   * showTarget draws a bobbing arrow over the selected opponent, or over every living opponent
   * when cursor is past enemyCount (100). showAll does the same for player units through
   * targetIndex. (animTick >> 3 << 2) is 0 for ticks 0 to 7 and 4 for ticks 8 to 15, so the arrows
   * move 4 pixels every 8 frames.
   */
  private void drawTargets(Painter g, boolean showAll, boolean showTarget) {
    GameHud.resetClip(g);
    if (showTarget) {
      if (cursor < enemyCount) {
        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 0,
            enemyPos[cursor][0] + 180 - (animTick >> 3 << 2) + 30, Layout.centerY + enemyPos[cursor][1] - 35);
      } else {
        for (int i = 0; i < enemyCount; i++) {
          if (isAlly(unitKinds[i]) && unitStats[i][2] > 0) {
            GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 0,
                enemyPos[i][0] + 180 - (animTick >> 3 << 2) + 30, Layout.centerY + enemyPos[i][1] - 35);
          } else if (!isAlly(unitKinds[i]) && unitStats[i][GameData.healthIndex] > 0) {
            GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 0,
                enemyPos[i][0] + 180 - (animTick >> 3 << 2) + 30, Layout.centerY + enemyPos[i][1] - 35);
          }
        }
      }
    }
    if (showAll) {
      if (targetIndex < unitCount) {
        GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 2,
            heroPos[targetIndex][0] + 180 - (animTick >> 3 << 2) - 30, Layout.centerY + heroPos[targetIndex][1] - 10);
      } else {
        for (int i = 0; i < unitCount; i++) {
          if (isAlly(unitFlags[i]) && PlayerData.currentStats[i][2] > 0) {
            GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 2,
                heroPos[i][0] + 180 - (animTick >> 3 << 2) - 30, Layout.centerY + heroPos[i][1] - 10);
          } else if (!isAlly(unitFlags[i]) && findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])),
              GameData.lowByte(toUnsignedShort(unitFlags[i])), GameData.unitTable, GameData.healthIndex) > 0) {
            GameHud.drawImageRegion(g, ResourceLoader.arrowImage, 0, 0, 14, 11, 2,
                heroPos[i][0] + 180 - (animTick >> 3 << 2) - 30, Layout.centerY + heroPos[i][1] - 10);
          }
        }
      }
    }
  }

  /**
   * Reads /d/<name>.hy as eight tables of shorts, each preceded by its row and column counts:
   * monsterData, monsterGrowth, PlayerData.statTable, unitTable, growthA, growthB, growthC and
   * baseStats. skillTable follows as a count of int rows, each preceded by its own length. The
   * read order must match the file exactly. An IOException is swallowed, so the tables read before
   * it stay loaded and the rest keep their old values.
   */
  public static void loadBattleData(String name) {
    try {
      DataInputStream dis = new DataInputStream(MIDPHelper.b(name.getClass(), "/d/" + name + ".hy"));
      short rows = dis.readShort();
      monsterAttrCount = dis.readShort();
      monsterData = new short[rows][monsterAttrCount];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < monsterAttrCount; j++) {
          monsterData[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      growthCount = dis.readShort();
      monsterGrowth = new short[rows][growthCount];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < growthCount; j++) {
          monsterGrowth[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      // The column count of statTable is also stored as PlayerData.statColumns.
      PlayerData.statColumns = dis.readShort();
      PlayerData.statTable = new short[rows][PlayerData.statColumns];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < PlayerData.statColumns; j++) {
          PlayerData.statTable[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      short cols = dis.readShort();
      unitTable = new short[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          unitTable[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      cols = dis.readShort();
      growthA = new short[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          growthA[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      cols = dis.readShort();
      growthB = new short[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          growthB[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      cols = dis.readShort();
      growthC = new short[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          growthC[i][j] = dis.readShort();
        }
      }
      rows = dis.readShort();
      cols = dis.readShort();
      baseStats = new short[rows][cols];
      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < cols; j++) {
          baseStats[i][j] = dis.readShort();
        }
      }
      // skillTable rows can differ in length, so each row carries its own count and holds ints,
      // not shorts.
      short tableCount = dis.readShort();
      skillTable = new int[tableCount][];
      for (int i = 0; i < tableCount; i++) {
        short length = dis.readShort();
        skillTable[i] = new int[length];
        for (int j = 0; j < length; j++) {
          skillTable[i][j] = dis.readInt();
        }
      }
      dis.close();
      System.gc();
    } catch (IOException e) {
    }
  }

  /**
   * Empties the second gauge of dyingIndex. When playerSide is false this is in damageSums.
   * Otherwise it is in fightState, where kinds 3 and 5 also empty the main gauge. Index 0 is never
   * touched, and -1 does nothing.
   */
  private void markDead(boolean playerSide, int dyingIndex) {
    int i = 1;
    if (dyingIndex != -1) {
      if (!playerSide) {
        for (; i < enemyCount; i++) {
          if (dyingIndex == i) {
            damageSums[(i << 2) + 2] = 0;
            return;
          }
        }
        return;
      }
      for (; i < unitCount; i++) {
        if (dyingIndex == i) {
          fightState[(i << 2) + 2] = 0;
          switch (GameData.unitTable[groupIndex[dyingIndex - 1]][GameData.slot1Index]) {
            case 3:
            case 5:
              fightState[dyingIndex << 2] = 0;
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Rolls an on-hit effect through lookupSkillRoll and applies it according to the code's high
   * part. With playerAttacks true, a helper (an untagged attacker) hit opponent target: the roll
   * uses GameData.unitTable and timers go to dotTimers[target]. With false, the roll uses untagged
   * opponent target's row in GameData.records and timers go to hitTimers[attacker]. Each timer
   * starts at 99 and is set again only after it has run out, so a running effect is not refreshed.
   */
  private void applyEffectOnTarget(boolean playerAttacks, int attacker, int target) {
    if (playerAttacks) {
      if (!isAlly(unitFlags[attacker])) {
        short effect = lookupSkillRoll(GameData.highByte(toUnsignedShort(unitFlags[attacker])),
            GameData.lowByte(toUnsignedShort(unitFlags[attacker])), GameData.unitTable);
        if (effect != GameData.emptyMarker) {
          switch (GameData.toShortHigh(effect)) {
            // 256 sets pair 0 (value 6) on a tagged target, 512 sets pair 1 (value 10), which
            // stops gauge filling, and 1024 sets pair 2 (value 7) on a member. 2048 starts a
            // guard, and 8192 makes the next animation advance use a step of 2.
            case 256:
              if (isAlly(unitKinds[target]) && dotTimers[target][1] <= 0) {
                dotTimers[target][0] = 6;
                dotTimers[target][1] = 99;
              }
              break;
            case 512:
              if (dotTimers[target][3] <= 0) {
                dotTimers[target][2] = 10;
                dotTimers[target][3] = 99;
              }
              break;
            case 1024:
              if (!isAlly(unitKinds[target]) && dotTimers[target][5] <= 0) {
                dotTimers[target][4] = 7;
                dotTimers[target][5] = 99;
              }
              break;
            case 2048:
              if (!guardFlag && battleState == 0) {
                setGuard(playerAttacks);
              }
              break;
            case 8192:
              nextPhase = 2;
              break;
            default:
              break;
          }
        }
      }
    } else if (!isAlly(unitKinds[target])) {
      short effect = lookupSkillRoll(GameData.highByte(toUnsignedShort(unitKinds[target])),
          GameData.lowByte(toUnsignedShort(unitKinds[target])), GameData.records);
      if (effect != GameData.emptyMarker) {
        switch (GameData.toShortHigh(effect)) {
          case 256:
            if (isAlly(unitFlags[attacker]) && hitTimers[attacker][1] <= 0) {
              hitTimers[attacker][0] = 6;
              hitTimers[attacker][1] = 99;
            }
            break;
          case 512:
            if (hitTimers[attacker][3] <= 0) {
              hitTimers[attacker][2] = 10;
              hitTimers[attacker][3] = 99;
            }
            break;
          case 1024:
            if (!isAlly(unitFlags[attacker]) && hitTimers[attacker][5] <= 0) {
              hitTimers[attacker][4] = 7;
              hitTimers[attacker][5] = 99;
            }
            break;
          case 2048:
            if (!guardFlag && battleState == 10) {
              setGuard(playerAttacks);
            }
            break;
          case 4096:
            // 4096 calls setStopped(false) on the helper when GameData.clearSlot(targetIndex - 1)
            // reports true.
            if (GameData.clearSlot(targetIndex - 1)) {
              actors[attacker].setStopped(false);
            }
            break;
          case 8192:
            nextPhase = 2;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Places unitCount points around (centerX, centerY). For each index after firstIndex it writes
   * the angle (360 / (unitCount - 1)) * i modulo 360 into buffer; point k + 1 then uses buffer[k]
   * through sinScaled and cosScaled. With 3 units the step is 180, so buffer[1] becomes 180 and
   * buffer[2] becomes 0. Point 1 uses the unchanged buffer[0] and point 2 uses 180. Counts below 2
   * or above 6 return only the centre.
   */
  private int[][] computeLayout(int unitCount, int centerX, int centerY, short[] buffer, short firstIndex) {
    if (unitCount > 1) {
      for (int i = firstIndex; i < unitCount + firstIndex; i++) {
        if (i != firstIndex) {
          // The guard only matters when unitCount is 2, where the step would be 360; it is turned
          // into 0.
          buffer[i] = (short) ((360 / (unitCount - 1) >= 360 ? 0 : 360 / (unitCount - 1)) * i);
          buffer[i] %= 360;
        }
      }
    }
    int[][] v;
    switch (unitCount) {
      case 2:
        v = new int[][]{{centerX, centerY}, {centerX - sinScaled(buffer[0]), cosScaled(buffer[0]) + centerY}};
        break;
      case 3:
        v = new int[][]{{centerX, centerY}, {centerX - sinScaled(buffer[0]), cosScaled(buffer[0]) + centerY},
            {centerX - sinScaled(buffer[1]), cosScaled(buffer[1]) + centerY}};
        break;
      case 4:
        v = new int[][]{{centerX, centerY}, {centerX - sinScaled(buffer[0]), cosScaled(buffer[0]) + centerY},
            {centerX - sinScaled(buffer[1]), cosScaled(buffer[1]) + centerY},
            {centerX - sinScaled(buffer[2]), cosScaled(buffer[2]) + centerY}};
        break;
      case 5:
        v = new int[][]{{centerX, centerY}, {centerX - sinScaled(buffer[0]), cosScaled(buffer[0]) + centerY},
            {centerX - sinScaled(buffer[1]), cosScaled(buffer[1]) + centerY},
            {centerX - sinScaled(buffer[2]), cosScaled(buffer[2]) + centerY},
            {centerX - sinScaled(buffer[3]), cosScaled(buffer[3]) + centerY}};
        break;
      case 6:
        v = new int[][]{{centerX, centerY}, {centerX - sinScaled(buffer[0]), cosScaled(buffer[0]) + centerY},
            {centerX - sinScaled(buffer[1]), cosScaled(buffer[1]) + centerY},
            {centerX - sinScaled(buffer[2]), cosScaled(buffer[2]) + centerY},
            {centerX - sinScaled(buffer[3]), cosScaled(buffer[3]) + centerY},
            {centerX - sinScaled(buffer[4]), cosScaled(buffer[4]) + centerY}};
        break;
      default:
        v = new int[][]{{centerX, centerY}};
        break;
    }
    return v;
  }

  /**
   * Starts the skill chosen from the list. statTable column 0 becomes battleState, which fixes the
   * targets. -2 targets every player unit (targetIndex 100) and -1 the acting unit, both confirmed
   * in mode 0. 1 picks one opponent and 2 picks all of them (cursor 100), both through mode 2. The
   * saved prevTarget and prevCursor let a cancel restore the selection.
   */
  private void applySkillSelection() {
    battleState = PlayerData.statTable[selectedAction][0];
    prevTarget = targetIndex;
    prevCursor = cursor;
    switch (battleState) {
      case -2:
        targetIndex = 100;
        setMode(0);
        break;
      case -1:
        targetIndex = prevTarget;
        setMode(0);
        break;
      case 1:
        cursor = prevCursor;
        setMode(2);
        break;
      case 2:
        cursor = 100;
        setMode(2);
        break;
      default:
        break;
    }
  }

  /**
   * commandMenu.anim is the highlighted command, 0 to 5, and entry 5 is reachable only while
   * GameScreen.flagSet is set. Confirm leads as follows: 0 opens the skill list (mode 3); 1, 2 and
   * 4 open MenuScreen mode 2; 3 opens MenuScreen mode 4 and requests a pause; 5 starts the flee
   * animation unless autoMode is on. The right soft key tries to escape (mode 10).
   */
  private void handleMenuInput() {
    // The first four key masks move the highlight: the first sends 3 to 0 and anything else to 2,
    // the second sends 2 to 0 and anything else to 3, and the third and fourth move between 1, 4,
    // 5 and 0.
    if (GameScreen.isKeyPressed(4112)) {
      switch (commandMenu.anim) {
        case 3:
          commandMenu.setAnim((byte) 0);
          break;
        default:
          commandMenu.setAnim((byte) 2);
          break;
      }
    } else if (GameScreen.isKeyPressed(8256)) {
      switch (commandMenu.anim) {
        case 2:
          commandMenu.setAnim((byte) 0);
          break;
        default:
          commandMenu.setAnim((byte) 3);
          break;
      }
    } else if (GameScreen.isKeyPressed(16388)) {
      switch (commandMenu.anim) {
        case 1:
          if (GameScreen.flagSet) {
            commandMenu.setAnim((byte) 5);
          }
          break;
        case 4:
          commandMenu.setAnim((byte) 0);
          break;
        case 5:
          break;
        default:
          commandMenu.setAnim((byte) 1);
          break;
      }
    } else if (GameScreen.isKeyPressed(33024)) {
      switch (commandMenu.anim) {
        case 1:
          commandMenu.setAnim((byte) 0);
          break;
        case 5:
          commandMenu.setAnim((byte) 1);
          break;
        default:
          commandMenu.setAnim((byte) 4);
          break;
      }
    } else if (GameScreen.isKeyPressed(196640)) {
      // Saves the actor and cursor so that cancelling the next screen can restore them.
      prevTarget = targetIndex;
      prevCursor = cursor;
      pendingCommand = commandMenu.anim;
      switch (commandMenu.anim) {
        case 0:
          battleState = -100;
          setMode(3);
          break;
        case 1:
        case 2:
        case 4:
          battleState = -100;
          setMode(5);
          MenuScreen.open(2);
          break;
        case 3:
          battleState = -100;
          setMode(6);
          MenuScreen.open(4);
          GameScreen.priceView = true;
          break;
        case 5:
          battleState = -100;
          if (!GameScreen.autoMode) {
            startUnitFlee();
            break;
          }
          // In autoMode the flee entry calls GameScreen.spendResource(-7, true) instead of
          // starting the flee animation.
          GameScreen.spendResource(-7, true);
          break;
        default:
          break;
      }
    } else if (GameScreen.isKeyPressed(262144)) {
      setMode(10);
    }
  }

  /**
   * Builds a new battle, and the order of the steps matters. setupUnits fixes unitCount, which the
   * timers and loadResources' arrowButtons need. initEnemies calls setupBattle, which allocates
   * actors before the opponent sprites are stored in it. originX and originY tie every formation
   * offset to the current map scroll.
   */
  private void initBattle() {
    originX = MapView.getScrollX() + 180;
    originY = Layout.centerY + MapView.getScrollY();
    setupUnits();
    setupEnemies();
    hitTimers = new int[unitCount][12];
    dotTimers = new int[enemyCount][12];
    damageQueue = new int[2];
    unitTurns = new int[6];
    queueRepeat = 0;
    queueCounter = 0;
    // Centres GameData.slotCount slots, each tileSize + 7 wide, in a 360-wide screen and shifts
    // them 20 right: 5 slots of 24 give (360 - 155 >> 1) + 20 = 122.
    panelX = (360 - GameData.slotCount * (GameData.tileSize + 7) >> 1) + 20;
    // Uses the arrow image as the status icon strip when it is already loaded, and loads /f/b only
    // otherwise.
    if (ResourceLoader.arrowImage != null) {
      monsterImage = ResourceLoader.arrowImage;
    } else {
      monsterImage = ResourceLoader.loadImage("/f/b");
    }
    loadResources();
    initEnemies();
  }

  /**
   * Loads the battle images and sprite pools. The 15 popups and the unitCount - 1 arrows each load
   * one sprite and copy it for the others. Each pooled sprite starts with setStopped(false) until
   * an event places it. uiImage is static and is loaded only the first time.
   */
  private void loadResources() {
    background = ResourceLoader.loadImage("/f/F_BG");
    if (uiImage == null) {
      uiImage = ResourceLoader.loadImage("/f/fightUI");
    }
    ResourceLoader.loadImage("/f/h");
    for (int i = 0; i < popupSprites.length; i++) {
      if (i == 0) {
        popupSprites[i] = ResourceLoader.loadSprite(305);
      } else {
        popupSprites[i] = Sprite.copyOf(popupSprites[0]);
      }
      popupSprites[i].setStopped(false);
    }
    cancelButton = Sprite.copyOf(ResourceLoader.hudBottom);
    cancelButton.setStopped(false);
    targetMarker = ResourceLoader.loadSprite(258);
    targetMarker.setStopped(false);
    guardAnimation = ResourceLoader.loadSpriteSetById("505", 505);
    guardAnimation.setRunning(false);
    gaugeImage = ResourceLoader.loadImage("/f/hi");
    arrowButtons = new Sprite[unitCount - 1];
    for (int i = 0; i < arrowButtons.length; i++) {
      if (i == 0) {
        arrowButtons[i] = ResourceLoader.loadSprite(257);
      } else {
        arrowButtons[i] = Sprite.copyOf(arrowButtons[0]);
      }
      arrowButtons[i].setStopped(false);
    }
    guardEffect = Sprite.copyOf(popupSprites[0]);
    guardEffect.setStopped(false);
  }

  /**
   * Builds the opponent side after setupBattle has allocated actors. It clears the 15 effect
   * slots, creates the spark pool, allocates the per-opponent arrays, and loads each opponent's
   * gauges, stats and sprite. damageSums starts at -1, so gauges a unit does not use stay marked
   * unused. It ends by building the reward queue and the depth order.
   */
  private void initEnemies() {
    commandMenu = ResourceLoader.loadSprite(200);
    commandMenu.setPosAnim(originX - 1, originY, (byte) 0);
    commandMenu.setStopped(true);
    commandFrame = ResourceLoader.loadSprite(201);
    commandFrame.setPosAnim(originX, originY + 2, GameScreen.flagSet ? (byte) 1 : (byte) 0);
    commandFrame.setStopped(true);
    for (int i = 0; i < 15; i++) {
      for (int j = 0; j < effectBoxes[i].length; j++) {
        effectBoxes[i][j] = 0;
      }
      critFlags[i] = false;
    }
    slot = 0;
    setupBattle(false);
    for (int i = 0; i < 15; i++) {
      if (i == 0) {
        effectSprites[i] = ResourceLoader.loadSprite(259);
      } else {
        effectSprites[i] = Sprite.copyOf(effectSprites[0]);
      }
      effectSprites[i].setStopped(false);
    }
    damageSums = new int[enemyCount << 2];
    attackGauge = new int[enemyCount];
    unitStats = new int[enemyCount][];
    unitLevels = new byte[enemyCount];
    unitExp = new int[enemyCount];
    unitNames = new String[enemyCount];
    unitMaxHp = new int[enemyCount];
    unitHeights = new byte[enemyCount];
    for (int i = 0; i < damageSums.length; i++) {
      damageSums[i] = -1;
    }
    for (int i = 0; i < enemyCount; i++) {
      if (GameScreen.useAltData) {
        if (isAlly(unitKinds[i])) {
          damageSums[i << 2] = 0;
          // A tagged leader takes column 7 of its heroData or monsterData row as gauge maximum,
          // column 5 as fill rate and column 9 as sprite, with the gauge starting at 0.
          damageSums[(i << 2) + 1] = heroData[toUnsignedShort(unitKinds[i])][7];
          attackGauge[i] = heroData[toUnsignedShort(unitKinds[i])][5];
          unitExp[i] = 0;
          actors[unitCount + i] = ResourceLoader.loadSprite(heroData[toUnsignedShort(unitKinds[i])][9]);
        } else {
          loadUnitSlot(i, GameData.records, unitKinds, damageSums, attackGauge, unitExp, false);
        }
        loadUnitStats(i);
      } else {
        if (isAlly(unitKinds[i])) {
          damageSums[i << 2] = 0;
          damageSums[(i << 2) + 1] = monsterData[toUnsignedShort(unitKinds[i])][7];
          attackGauge[i] = monsterData[toUnsignedShort(unitKinds[i])][5];
          unitExp[i] = 0;
          actors[unitCount + i] = ResourceLoader.loadSprite(monsterData[toUnsignedShort(unitKinds[i])][9]);
        } else {
          loadUnitSlot(i, GameData.records, unitKinds, damageSums, attackGauge, unitExp, false);
        }
        initUnitStats(i);
      }
      if (isAlly(unitKinds[i])) {
        unitMaxHp[i] = unitStats[i][2];
        unitHeights[i] = (byte) unitStats[i][8];
      } else {
        unitMaxHp[i] = unitStats[i][GameData.maxHealthIndex];
        unitHeights[i] = (byte) unitStats[i][8];
      }
      // Each opponent is placed at the origin plus its formation offset, and its entry in
      // orderIndex comes after the player units.
      actors[unitCount + i].setPosAnim(originX + enemyPos[i][0], originY + enemyPos[i][1], (byte) 0);
      actors[unitCount + i].setStopped(true);
      orderIndex[unitCount + i] = (byte) (unitCount + i);
    }
    if (GameScreen.useAltData) {
      computeDamageQueue();
    } else {
      // Random battles give a second reward of levelToIcon times 70 to 140 percent: a first
      // opponent at level 15 gives 21, so 14 to 29.
      damageQueue[1] = levelToIcon(unitLevels[0]) * MathUtil.randomInRange(70, 140) / 100;
    }
    // Saves damageQueue[0] in savedRewards so setLoadedStat and releaseBattleMenu can restore it,
    // then previews the level gain.
    for (int i = 0; i < 1; i++) {
      savedRewards[i] = damageQueue[i];
      setLoadedStat(i, false);
    }
    queueSize = (byte) damageQueue.length;
    // With queueIndex at -1, drawResult shows the victory banner before advanceDialog reaches the
    // first entry.
    queueIndex = -1;
    sortByY(-1);
  }

  /**
   * Alt-data rewards come from the first opponent's row. Entry 0 is column 15 × partySize ×
   * levelFactor × 10, so 12 with 2 groups and a factor of 1 gives 240. Entry 1 is column 16 × 10.
   * The number of columns among 17 to 19 that are not -1 decides how many entries are appended,
   * copied in order from column 17 on.
   */
  private void computeDamageQueue() {
    damageQueue[0] = unitStats[0][15] * partySize * levelFactor * 10;
    damageQueue[1] = unitStats[0][16] * 10;
    int[] previous = damageQueue;
    int length = previous.length;
    int extra = 0;
    for (int i = 0; i < 3; i++) {
      if (unitStats[0][i + 17] != -1) {
        extra++;
      }
    }
    if (extra != 0) {
      damageQueue = new int[damageQueue.length + extra];
      System.arraycopy(previous, 0, damageQueue, 0, length);
      for (int i = 0; i < extra; i++) {
        damageQueue[length + i] = unitStats[0][i + 17];
      }
    }
  }

  /**
   * Gives each tagged opponent in a random battle a 15 percent chance to add an item drop.
   */
  private void resetDropChance() {
    dropChance = 15;
  }

  /**
   * Builds the player side from GameData.unitTable. unitCount is the leader plus the count from
   * countLiving, and groupIndex lists the table rows whose id and pos are both set. Each helper's
   * flags pack those two bytes without aliveFlag, so isAlly is false for helpers. The layout comes
   * from computeLayout around (60, -33).
   */
  private void setupUnits() {
    int k = 0;
    unitCount = countLiving() + 1;
    groupIndex = new short[unitCount - 1];
    int count = 0;
    for (int i = 0; i < GameData.cacheSize; i++) {
      if (GameData.unitTable[i][GameData.idIndex] != -1 && GameData.unitTable[i][GameData.posIndex] != -1) {
        groupIndex[count] = (short) i;
        count++;
      }
    }
    unitFlags = new int[unitCount];
    for (int i = 0; i < unitCount; i++) {
      if (i == 0) {
        unitFlags[i] = aliveFlag | 0;
      } else {
        unitFlags[i] = GameData.combineBytes(GameData.unitTable[groupIndex[i - 1]][GameData.idIndex],
            GameData.unitTable[groupIndex[i - 1]][GameData.posIndex]) | enemyFlag;
      }
    }
    unitAngles = new short[unitCount];
    heroPos = computeLayout(unitCount, 60, -33, unitAngles, (short) 0);
    enemyPositions = new short[unitCount - 1 << 1];
    for (; k < enemyPositions.length >> 1; k++) {
      // The helper's id, read through highByte, selects a pair in positionTable at index id * 2.
      enemyPositions[k << 1] = positionTable[GameData.highByte((short) unitFlags[k + 1]) << 1];
      enemyPositions[(k << 1) + 1] = positionTable[(GameData.highByte((short) unitFlags[k + 1]) << 1) + 1];
    }
  }

  /**
   * Fills unitKinds and enemyPos with opponent groups, each a tagged leader followed by untagged
   * members. Alt data uses partySize groups from heroIds and heroData, with members from column
   * 20. Otherwise 2 or 3 groups take their leaders from PlayerData.enemyPool and their members
   * from monsterData column 11. Each group is laid out by buildFormation at the formationsTable
   * entry for the number of groups, with x negated.
   */
  private void setupEnemies() {
    if (GameScreen.useAltData) {
      enemyCount = partySize;
      groupSizes = new byte[partySize];
      for (int i2 = 0; i2 < partySize; i2++) {
        enemyCount += heroData[heroIds[i2]][10];
        if (i2 == 0) {
          // Gives leader plus members per group: with 2 groups of 2 and 1 members, enemyCount
          // becomes 4 and then 5, so the sizes are 4 - 1 = 3 and 5 - 3 - 0 = 2.
          groupSizes[i2] = (byte) (enemyCount - (partySize - i2 - 1));
        } else {
          groupSizes[i2] = (byte) (enemyCount - groupSizes[i2 - 1] - (partySize - i2 - 1));
        }
      }
      unitKinds = new int[enemyCount];
      enemyPos = new int[enemyCount][2];
      int unit = 0;
      for (int i2 = 0; i2 < partySize; i2++) {
        int[][] tmpPos = buildFormation(groupSizes[i2], -formationsTable[partySize - 1][i2][0], formationsTable[partySize - 1][i2][1]);
        if (i2 == 0) {
          enemyPos[unit] = tmpPos[unit];
        } else {
          // Later groups index their formation by the unit number minus the first group's size.
          enemyPos[unit] = tmpPos[unit - groupSizes[0]];
        }
        unitKinds[unit] = heroIds[i2] | aliveFlag;
        unit++;
        int i = 0;
        while (i < heroData[heroIds[i2]][10]) {
          unitKinds[unit] = heroData[heroIds[i2]][i + 20] | enemyFlag;
          if (i2 == 0) {
            enemyPos[unit] = tmpPos[unit];
          } else {
            enemyPos[unit] = tmpPos[unit - groupSizes[0]];
          }
          i++;
          unit++;
        }
      }
      return;
    }
    resetDropChance();
    // Draws 2 or 3 groups; the loop below adds each group's members to the count.
    enemyCount = (byte) MathUtil.randomInRange(2, 3);
    int count = enemyCount;
    groupSizes = new byte[count];
    enemyIds = new byte[enemyCount];
    for (int i = 0; i < enemyCount; i++) {
      enemyIds[i] = PlayerData.enemyPool[MathUtil.randomInRange(0, 1)];
    }
    for (int i = 0; i < enemyIds.length; i++) {
      enemyCount += monsterData[enemyIds[i]][10];
      groupSizes[i] = (byte) (monsterData[enemyIds[i]][10] + 1);
    }
    unitKinds = new int[enemyCount];
    enemyPos = new int[enemyCount][2];
    int unit = 0;
    for (int i2 = 0; i2 < enemyIds.length; i2++) {
      int[][] tmpPos = buildFormation(groupSizes[i2], -formationsTable[count - 1][i2][0], formationsTable[count - 1][i2][1]);
      // Random-battle leaders take formation point 0 and members take point i + 1; in the first
      // group the unit number is already that index.
      enemyPos[unit] = tmpPos[0];
      unitKinds[unit] = enemyIds[i2] | aliveFlag;
      unit++;
      int i = 0;
      while (i < monsterData[enemyIds[i2]][10]) {
        unitKinds[unit] = monsterData[enemyIds[i2]][i + 11] | enemyFlag;
        if (i2 == 0) {
          enemyPos[unit] = tmpPos[unit];
        } else {
          enemyPos[unit] = tmpPos[i + 1];
        }
        i++;
        unit++;
      }
    }
  }

  /**
   * Every third frame (when subTick is 1) each helper's angle advances 30 degrees and the helper
   * is placed on a circle around the leader. A y more than 10 from the leader's is pushed to 15
   * away. The target marker then follows the acting unit and the depth order is rebuilt.
   */
  private void updateMoves() {
    for (int i = 0; i < unitCount; i++) {
      if (!isAlly(unitFlags[i]) && subTick == 1) {
        unitAngles[i] += 30;
        unitAngles[i] = (short) (unitAngles[i] % 360);
        int x = actors[0].posX - (MathUtil.sine(unitAngles[i]) * 20 >> 9);
        int y = actors[0].posY + (MathUtil.cosine(unitAngles[i]) * 20 >> 9);
        if (y > actors[0].posY + 10) {
          y = actors[0].posY + 10 + 5;
        }
        if (y < actors[0].posY - 10) {
          y = actors[0].posY - 10 - 5;
        }
        actors[i].setX(x);
        actors[i].setY(y);
      }
    }
    if (targetMarker.isMoving() && targetIndex != 100) {
      targetMarker.setX(actors[targetIndex].posX);
      targetMarker.setY(actors[targetIndex].posY);
    }
    sortByY(-1);
  }

  /**
   * Mode 13. When ActorMover.hasWidth reports true for the last animation, every opponent with
   * a positive index-2 value is zeroed through showHitEffect's miss branch. When the animation
   * finishes, mode 11 runs the reward sequence.
   */
  private void finishVictory() {
    if (ActorMover.hasWidth(skillAnimations[skillAnimations.length - 1])) {
      for (int i = 0; i < enemyCount; i++) {
        if (unitStats[i][2] > 0) {
          showHitEffect(0, i, true, false, true, true);
        }
      }
    }
    if (skillAnimations[skillAnimations.length - 1].tickEvery(1)) {
      skillAnimations[skillAnimations.length - 1].setRunning(false);
      actors[0].setAnim((byte) 0);
      setMode(11);
    }
  }

  /**
   * Mode 14. It waits until advanceAttackCounter(1) on the arrow of helper prevTarget returns
   * true, then switches all arrows off. Anim 1, set by handleCommand after the helper's skill,
   * ends the turn. Otherwise the arrow had anim 0, set by handleTargetInput: the helper's skill
   * animation starts over its target, or beside the first opponent when cursor is 100, and mode 7
   * plays it.
   */
  private void handleDialog() {
    if (arrowButtons[prevTarget - 1].advanceAttackCounter(1)) {
      for (int i = 0; i < arrowButtons.length; i++) {
        arrowButtons[i].setStopped(false);
      }
      if (arrowButtons[prevTarget - 1].anim == 1) {
        showActionMenu(false);
        if (opponentsDefeated()) {
          setMode(11);
          return;
        }
        resetCooldown(prevTarget, true);
        return;
      }
      if (cursor > enemyCount) {
        skillAnimations[prevTarget].setPosAnim(actors[unitCount].posX + 60, actors[0].posY - 45, (byte) 0);
        skillAnimations[prevTarget].setRunning(true);
      } else {
        skillAnimations[prevTarget].setPosAnim(actors[unitCount + cursor].posX + 60, actors[unitCount + cursor].posY - 70, (byte) 0);
        skillAnimations[prevTarget].setRunning(true);
      }
      setMode(7);
    }
  }

  /**
   * Mode -2 asks a helper that uses both gauges which one to spend. Option 0 fills the main gauge
   * and targets opponents (one for kind 3, all for kind 5). Option 1 fills the second gauge and
   * marks the main gauge -1, so drawHud and tickPlayerAttacks switch to the second gauge, and then
   * goes back to ticking.
   */
  private void handleSummonMenu() {
    if (GameScreen.isKeyPressed(33024)) {
      // The post-increment is overwritten by the assignment, so the value only toggles: 0 gives 1
      // and 1 gives 0.
      menuIndex = menuIndex++ % 2 != 0 ? 0 : 1;
    } else if (GameScreen.isKeyPressed(16388)) {
      menuIndex = menuIndex++ % 2 != 0 ? 0 : 1;
    } else if (GameScreen.isKeyPressed(196640)) {
      switch (menuIndex) {
        case 0:
          fightState[targetIndex << 2] = fightState[(targetIndex << 2) + 1];
          switch (GameData.unitTable[groupIndex[targetIndex - 1]][GameData.slot1Index]) {
            case 3:
              battleState = 1;
              break;
            case 5:
              battleState = 2;
              cursor = 100;
              break;
            default:
              break;
          }
          setMode(2);
          break;
        case 1:
          fightState[(targetIndex << 2) + 2] = fightState[(targetIndex << 2) + 3];
          fightState[targetIndex << 2] = -1;
          setMode(-1);
          targetMarker.setStopped(false);
          break;
        default:
          break;
      }
    } else {
      GameScreen.isKeyPressed(262144);
    }
  }

  /**
   * Mode -1, one tick of the timeline. Player gauges are checked first and opponents do not tick
   * on a frame where a player unit became ready. A ready leader opens the command menu. A ready
   * helper acts by its slot1Index kind: 2 attacks one opponent, 4 attacks all, and 3 and 5 ask
   * through mode -2.
   */
  private void handlePlayerTurn() {
    if (opponentsDefeated()) {
      setMode(11);
    }
    if (tickPlayerAttacks()) {
      if (isAlly(unitFlags[targetIndex])) {
        commandMenu.setAnim((byte) 0);
        setMode(1);
        battleState = -100;
      } else {
        switch (GameData.unitTable[groupIndex[targetIndex - 1]][GameData.slot1Index]) {
          case 2:
            setMode(2);
            battleState = 1;
            break;
          case 3:
          case 5:
            setMode(-2);
            break;
          case 4:
            setMode(2);
            battleState = 2;
            cursor = 100;
            break;
          default:
            break;
        }
      }
    } else if (tickEnemyAttacks()) {
      // Tagged opponent leaders always use the single attack (state 10). Members with kind 2 or 3
      // also use it, while kinds 4 and 5 hit every player unit in state 12.
      if (GameScreen.useAltData && isAlly(unitKinds[cursor])) {
        actors[cursor + unitCount].setAnim((byte) 1);
        battleState = 10;
        sortByY(-1);
      } else if (isAlly(unitKinds[cursor])) {
        actors[cursor + unitCount].setAnim((byte) 1);
        battleState = 10;
        sortByY(-1);
      } else {
        battleState = unitStats[cursor][GameData.slot1Index];
        switch (battleState) {
          case 2:
          case 3:
            actors[cursor + unitCount].setAnim((byte) 1);
            battleState = 10;
            break;
          case 4:
          case 5:
            targetIndex = 100;
            actors[cursor + unitCount].setAnim((byte) 1);
            battleState = 12;
            break;
          default:
            break;
        }
      }
      setMode(7);
    }
  }

  /**
   * Mode 12, after a defeat. When checkEscape allows it, the leader's health is refilled and the
   * screen moves to 14. Otherwise, in autoMode with GameScreen.flagSet, one retry is spent through
   * spendResource(-2, true), and any further defeat goes to screen 13.
   */
  private void handleResult() {
    if (checkEscape()) {
      for (int i = 0; i < unitCount; i++) {
        PlayerData.currentStats[i][2] = PlayerData.computedStats[i][2];
      }
      canEscape = false;
      GameScreen.setNextScreen(14);
      return;
    }
    if (GameScreen.autoMode && !retreated && GameScreen.flagSet) {
      retreated = true;
      GameScreen.spendResource(-2, true);
    } else {
      GameScreen.setNextScreen(13);
    }
  }

  /**
   * battleState selects the playback. -2 and -1 wait for cancelButton, 1 and 2 play a skill, 10
   * plays an opponent's single attack, 11 and 12 an opponent's attack on several units, and
   * anything else a player-side attack. The hit lands on the frame where ActorMover.hasWidth
   * reports true.
   */
  private void handleTurn() {
    switch (battleState) {
      case -2:
      case -1:
        handleCommand(false);
        break;
      case 1:
      case 2:
        handleCommand(true);
        break;
      case 10:
        if (ActorMover.hasWidth(actors[unitCount + cursor])) {
          showHitEffect(targetIndex, cursor, false, true, !isAlly(unitKinds[cursor]), false);
        }
        if (actors[targetIndex].advanceAttackCounter(1)) {
          clearDeadUnit(targetIndex);
        }
        if (actors[unitCount + cursor].advanceAttackCounter(nextPhase)) {
          nextPhase = 1;
          clearDeadUnit(targetIndex);
          if (guardFlag) {
            actors[unitCount + cursor].setAnim((byte) 0);
            if (isAlly(unitFlags[targetIndex]) && PlayerData.currentStats[0][2] <= 0) {
              setMode(12);
              break;
            }
            setMode(7);
            break;
          }
          actors[prevCursor + unitCount].setPosAnim(originX + enemyPos[prevCursor][0], originY + enemyPos[prevCursor][1], (byte) 0);
          sortByY(-1);
          if (leaderDefeated()) {
            setMode(12);
            break;
          }
          resetCooldown(prevCursor, false);
        }
        break;
      case 11:
      case 12:
        handleEnemyCommand(true);
        break;
      default:
        if (ActorMover.hasWidth(actors[targetIndex])) {
          showHitEffect(targetIndex, cursor, true, true, !isAlly(unitFlags[targetIndex]), false);
        }
        if (actors[unitCount + cursor].advanceAttackCounter(1)) {
          refreshUnit(cursor);
        }
        if (actors[targetIndex].advanceAttackCounter(nextPhase)) {
          nextPhase = 1;
          refreshUnit(cursor);
          for (int i = 0; i < unitCount; i++) {
            if (guardFlag && i == targetIndex) {
              actors[i].setStopped(true);
            } else if (isAlly(unitFlags[i])) {
              actors[i].setPosAnim(originX + heroPos[i][0], originY + heroPos[i][1], (byte) 0);
              actors[i].setStopped(true);
            } else if (GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex] > 0) {
              actors[i].setPosAnim(originX + heroPos[i][0], originY + heroPos[i][1], (byte) 0);
              if (findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
                  GameData.unitTable, GameData.healthIndex) > 0) {
                actors[i].setStopped(true);
              }
            }
          }
          sortByY(-1);
          if (opponentsDefeated()) {
            setMode(11);
          } else {
            if (guardFlag) {
              guardFlag = false;
              resetCooldown(cursor, false);
              actors[targetIndex].setAnim((byte) 0);
              actors[cursor + unitCount].setPosAnim(originX + enemyPos[prevCursor][0], originY + enemyPos[prevCursor][1], (byte) 0);
              actors[targetIndex].setAnim((byte) 0);
              break;
            }
            resetCooldown(prevTarget, true);
          }
        }
        break;
    }
  }

  /**
   * True when no tagged leader has a positive column 2. Members are not checked, because a fallen
   * leader's group is cleared with it in refreshUnit and tickEnemyAttacks.
   */
  private boolean opponentsDefeated() {
    for (int i = 0; i < enemyCount; i++) {
      if (isAlly(unitKinds[i]) && unitStats[i][2] > 0) {
        return false;
      }
    }
    return true;
  }

  private static boolean leaderDefeated() {
    return PlayerData.currentStats[0][2] <= 0;
  }

  /**
   * Advances every player unit by one tick and returns true when one becomes ready. The ready unit
   * is left in targetIndex and prevTarget, with the cursor on the first living opponent. The
   * leader fills by gaugeStep unless its pair 1 timer is running and stops at 4800, its maximum.
   * Helpers fill only while the leader's index-3 stat covers their cost. A leader that drops to 0
   * starts mode 12 and the method returns false.
   */
  private boolean tickPlayerAttacks() {
    for (byte i = 0; i < unitCount; i++) {
      if (isAlly(unitFlags[i])) {
        if (PlayerData.currentStats[0][2] > 0) {
          if (hitTimers[i][3] <= 0) {
            fightState[i << 2] += gaugeStep[i];
          }
          if (fightState[i << 2] >= fightState[(i << 2) + 1]) {
            fightState[i << 2] = fightState[(i << 2) + 1];
          }
          // The timer starts at 99 and is checked before it counts down, so only the value 1
          // passes: the damage lands once, as a percent of the leader's maximum.
          if (hitTimers[i][1] > 0 && hitTimers[i][1] % 99 == 1) {
            showDamage(actors[i], true, PlayerData.computedStats[i][2] * hitTimers[i][0] / 100, false, -1);
            PlayerData.currentStats[i][2] -= PlayerData.computedStats[i][2] * hitTimers[i][0] / 100;
            if (PlayerData.currentStats[i][2] <= 0) {
              PlayerData.currentStats[i][2] = 0;
              hitTimers[i][0] = 0;
              hitTimers[i][1] = 0;
              actors[i].setAnim((byte) 3);
              setMode(12);
              return false;
            }
          }
          for (int j = 0; j < 6; j++) {
            if (hitTimers[i][(j << 1) + 1] > 0) {
              hitTimers[i][(j << 1) + 1]--;
            }
          }
          if (fightState[i << 2] >= fightState[(i << 2) + 1]) {
            targetIndex = i;
            prevTarget = targetIndex;
            selectNextUnit(0, 1);
            return true;
          }
        }
      } else {
        short key = toUnsignedShort(unitFlags[i]);
        if (findRecordValue(GameData.highByte(key), GameData.lowByte(key), GameData.unitTable, GameData.healthIndex) > 0) {
          if (PlayerData.currentStats[0][3] >= unitCosts[i]) {
            if (fightState[i << 2] != -1) {
              // A helper fills its main gauge, or its second gauge once the main is marked -1,
              // counting each step in unitTurns.
              fightState[i << 2] += gaugeStep[i];
              unitTurns[i]++;
            }
            if (fightState[(i << 2) + 2] != -1 && fightState[i << 2] == -1) {
              fightState[(i << 2) + 2] += gaugeStep[i];
              if (fightState[(i << 2) + 1] == -1) {
                unitTurns[i]++;
              }
            }
            // Whenever the count is a multiple of ten, the cost is charged to the leader and the
            // count goes back to 0.
            if (unitTurns[i] % 10 == 0) {
              PlayerData.currentStats[0][3] -= unitCosts[i];
              unitTurns[i] = 0;
            }
          }
          int health = findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
              GameData.unitTable, GameData.healthIndex);
          int maxHealth = findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
              GameData.unitTable, GameData.maxHealthIndex);
          // Pair 2 deals its percent of maximum health at timer 97, 89, and so on down to 1: 13
          // hits from a start of 99.
          if (hitTimers[i][5] > 0 && hitTimers[i][5] % 8 == 1) {
            showDamage(actors[i], true, hitTimers[i][4] * maxHealth / 100, false, -1);
            int remaining = health - hitTimers[i][4] * maxHealth / 100;
            // A helper killed by pair 2 has its health set to 0 and ends the tick with no unit
            // ready.
            if (remaining <= 0) {
              hitTimers[i][4] = 0;
              hitTimers[i][5] = 0;
              actors[i].setStopped(false);
              setRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
                  GameData.unitTable, GameData.healthIndex, (short) 0);
              return false;
            }
            setRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
                GameData.unitTable, GameData.healthIndex, (short) remaining);
          }
          for (int j = 0; j < 6; j++) {
            if (hitTimers[i][(j << 1) + 1] > 0) {
              hitTimers[i][(j << 1) + 1]--;
            }
          }
          if (fightState[(i << 2) + 2] >= fightState[(i << 2) + 3] && fightState[(i << 2) + 3] != -1) {
            fightState[(i << 2) + 2] = fightState[(i << 2) + 3];
          }
          if (fightState[i << 2] >= fightState[(i << 2) + 1] && fightState[(i << 2) + 1] != -1) {
            targetIndex = i;
            prevTarget = targetIndex;
            // A ready helper also moves the target marker onto itself.
            targetMarker.setPosAnim(actors[targetIndex].posX, actors[targetIndex].posY, (byte) 0);
            targetMarker.setStopped(true);
            selectNextUnit(0, 1);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * One tick of the opponent gauges. Tagged opponents fill by attackGauge once; untagged ones
   * add it twice, and once to their second gauge. Both stop while pair 1 of dotTimers is running.
   */
  private boolean tickEnemyAttacks() {
    for (byte i = 0; i < enemyCount; i++) {
      if (isAlly(unitKinds[i])) {
        if (unitStats[i][2] > 0) {
          if (dotTimers[i][3] <= 0) {
            damageSums[i << 2] += attackGauge[i];
          }
          // Pair 0 hits at timer 81, 61, 41, 21 and 1: five times its percent of the leader's
          // maximum.
          if (dotTimers[i][1] > 0 && dotTimers[i][1] % 20 == 1) {
            showDamage(actors[unitCount + i], false, unitMaxHp[i] * dotTimers[i][0] / 100, false, i);
            unitStats[i][2] -= unitMaxHp[i] * dotTimers[i][0] / 100;
            if (unitStats[i][2] <= 0) {
              unitStats[i][2] = 0;
              actors[unitCount + i].setStopped(false);
              // A leader that falls to pair 0 takes its members with it, the same way refreshUnit
              // does.
              for (int j = i; j <= unitStats[i][10] + i; j++) {
                actors[unitCount + j].setStopped(false);
                if (!isAlly(unitKinds[j])) {
                  unitStats[j][GameData.healthIndex] = 0;
                }
              }
              dotTimers[i][0] = 0;
              dotTimers[i][1] = 0;
              if (opponentsDefeated()) {
                setMode(11);
                return false;
              }
              continue;
            }
          }
          for (int j = 0; j < 6; j++) {
            if (dotTimers[i][(j << 1) + 1] > 0) {
              dotTimers[i][(j << 1) + 1]--;
            }
          }
          // A full gauge makes this opponent the actor (cursor), and pickNextTarget chooses the
          // player unit it attacks.
          if (damageSums[i << 2] >= damageSums[(i << 2) + 1]) {
            cursor = i;
            prevCursor = cursor;
            prevTarget = -1;
            pickNextTarget(MathUtil.randomInRange(0, 100), 1);
            prevTarget = targetIndex;
            return true;
          }
        }
      } else if (unitStats[i][GameData.healthIndex] > 0) {
        if (dotTimers[i][3] <= 0) {
          damageSums[i << 2] += attackGauge[i];
        }
        if (dotTimers[i][3] <= 0) {
          if (damageSums[i << 2] != -1) {
            damageSums[i << 2] += attackGauge[i];
          }
          if (damageSums[(i << 2) + 2] != -1) {
            damageSums[(i << 2) + 2] += attackGauge[i];
          }
        }
        // Pair 2 takes a percent of the member's current health, so each of its 13 hits is smaller
        // than the last: 100 at 7 percent goes to 93, then 87.
        if (dotTimers[i][5] > 0 && dotTimers[i][5] % 8 == 1) {
          showDamage(actors[unitCount + i], false, unitStats[i][GameData.healthIndex] * dotTimers[i][4] / 100, false, i);
          unitStats[i][GameData.healthIndex] -= unitStats[i][GameData.healthIndex] * dotTimers[i][4] / 100;
          if (unitStats[i][GameData.healthIndex] <= 0) {
            unitStats[i][GameData.healthIndex] = 0;
            actors[unitCount + i].setStopped(false);
            dotTimers[i][4] = 0;
            dotTimers[i][5] = 0;
          }
        }
        for (int j = 0; j < 6; j++) {
          if (dotTimers[i][(j << 1) + 1] > 0) {
            dotTimers[i][(j << 1) + 1]--;
          }
        }
        if (damageSums[(i << 2) + 2] >= damageSums[(i << 2) + 3] && damageSums[(i << 2) + 2] != -1) {
          damageSums[(i << 2) + 2] = damageSums[(i << 2) + 3];
        }
        if (damageSums[i << 2] >= damageSums[(i << 2) + 1]) {
          cursor = i;
          prevCursor = cursor;
          prevTarget = -1;
          pickNextTarget(MathUtil.randomInRange(0, 100), 1);
          prevTarget = targetIndex;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Mode 2, choosing an opponent. Moves wrap around, and selectNextUnit skips fallen opponents;
   * with cursor at 100 the keys do nothing. Confirm in state 0 starts a helper's attack in mode 7.
   * In states 1 and 2 it starts the leader's skill or item, or for a helper places arrows on
   * living helpers and hands over to mode 14. Cancel returns the leader to the command menu, or a
   * helper of kind 3 or 5 to mode -2.
   */
  private void handleTargetInput() {
    if (GameScreen.isKeyPressed(37136)) {
      if (cursor <= enemyCount) {
        cursor--;
        if (cursor < 0) {
          cursor = (byte) (enemyCount - 1);
        }
        selectNextUnit(cursor, -1);
        setMode(mode);
      }
    } else if (GameScreen.isKeyPressed(24644)) {
      if (cursor <= enemyCount) {
        cursor++;
        if (cursor > enemyCount - 1) {
          cursor = 0;
        }
        selectNextUnit(cursor, 1);
        setMode(mode);
      }
    } else if (GameScreen.isKeyPressed(196640)) {
      // A pending item always plays as a state 1 skill.
      if (selectedSkill != -1) {
        battleState = 1;
      }
      switch (battleState) {
        case 0:
          actors[prevTarget].setAnim((byte) 1);
          sortByY(-1);
          setMode(7);
          break;
        case 1:
        case 2:
          if (isAlly(unitFlags[targetIndex])) {
            if (selectedSkill != -1) {
              // An item costs comboTable column 3 percent of the leader's maximum index-3 stat:
              // 200 at 15 gives 30. Setting prevTarget to unitCount selects the shared item
              // animation in skillAnimations.
              if (PlayerData.currentStats[0][3] < PlayerData.computedStats[0][3]
                  * PlayerData.comboTable[selectedSkill / 100][selectedSkill % 100][3] / 100) {
                GameHud.showMessage("魔法不足", 16711680);
                break;
              }
              PlayerData.removeFromSlots(selectedSkill, 1, PlayerData.slots, 60);
              actors[prevTarget].setAnim((byte) 1);
              prevTarget = unitCount;
            }
            showActionMenu(true);
            setMode(7);
            break;
          }
          // Helper skills first send every living helper's arrow out with anim 0; handleDialog
          // starts the skill when the chosen arrow is done.
          for (int i = 0; i < arrowButtons.length; i++) {
            if (GameData.unitTable[groupIndex[i]][GameData.healthIndex] > 0) {
              arrowButtons[i].setPosAnim(actors[i + 1].posX, actors[i + 1].posY, (byte) 0);
              arrowButtons[i].setStopped(true);
            }
          }
          for (int i = 1; i < unitCount; i++) {
            actors[i].setStopped(false);
          }
          actors[0].setAnim((byte) 4);
          targetMarker.setStopped(false);
          setMode(14);
          break;
        default:
          break;
      }
    } else if (GameScreen.isKeyPressed(262144)) {
      if (isAlly(unitFlags[targetIndex])) {
        targetIndex = prevTarget;
        cursor = prevCursor;
        selectedSkill = -1;
        setMode(1);
      } else {
        switch (GameData.unitTable[groupIndex[targetIndex - 1]][GameData.slot1Index]) {
          case 3:
          case 5:
            setMode(-2);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Reads the highlighted skill from the acting unit's row (PlayerData.queue maps the unit to its
   * row) and its cost: computedStats column 3 times statTable column 1 percent, so 200 at 15 gives
   * 30. setSkillLabels gets both for the detail box.
   */
  private void loadSkill() {
    selectedAction = PlayerData.defaultOrder[PlayerData.queue[targetIndex]][skillCursor];
    damageValue = PlayerData.computedStats[PlayerData.queue[targetIndex]][3] * PlayerData.statTable[selectedAction][1] / 100;
    PlayerData.setSkillLabels(selectedAction, damageValue);
  }

  /**
   * Three skill rows are visible, starting at skillScroll. Moves wrap at PlayerData.skillCount and
   * the window follows the cursor: with 5 skills, moving down from 0 gives scroll 0, 1, 2, 2 for
   * cursor 1, 2, 3, 4, and the wrap to cursor 0 resets it. Only a learned skill (below
   * learnedSkillCount) loads its cost. Confirm checks that cost against the acting unit's current
   * index-3 stat.
   */
  private void handleSkillInput() {
    if (GameScreen.isKeyPressed(16388)) {
      skillCursor--;
      if (skillScroll > 0 && skillCursor - skillScroll < 1) {
        skillScroll--;
      }
      if (skillCursor < 0) {
        skillCursor = (byte) (PlayerData.skillCount - 1);
        skillScroll = (byte) (PlayerData.skillCount - 3);
        if (skillScroll < 0) {
          skillScroll = 0;
        }
      }
      if (skillCursor < learnedSkillCount) {
        loadSkill();
      }
    } else if (GameScreen.isKeyPressed(33024)) {
      skillCursor++;
      if (skillCursor > 1 && skillCursor < PlayerData.skillCount - 1) {
        skillScroll++;
      }
      if (skillCursor > PlayerData.skillCount - 1) {
        skillCursor = 0;
        skillScroll = 0;
      }
      if (skillCursor < learnedSkillCount) {
        loadSkill();
      }
    } else if (GameScreen.isKeyPressed(196640)) {
      if (skillCursor < learnedSkillCount) {
        if (PlayerData.currentStats[targetIndex][3] < damageValue) {
          GameHud.showMessage("魔法不足", 16711680);
        } else {
          applySkillSelection();
        }
      } else {
        GameHud.showMessage("技能尚未习得", 16711680);
      }
    } else if (GameScreen.isKeyPressed(262144)) {
      targetIndex = prevTarget;
      cursor = prevCursor;
      setMode(1);
    }
  }

  /**
   * Counts rows with id or pos set among the first five table rows, or fewer when cacheSize is
   * smaller; this keeps the helpers to at most five.
   */
  private static int countLiving() {
    int count = 0;
    for (int i = 0; i < (GameData.cacheSize > 5 ? 5 : GameData.cacheSize); i++) {
      if (GameData.unitTable[i][GameData.idIndex] != -1 || GameData.unitTable[i][GameData.posIndex] != -1) {
        count++;
      }
    }
    return count;
  }

  /**
   * Scans row rand from the end for a skill whose unlock level (statTable column 7) equals phase.
   * It sets that skill's column 10 to 0, which sortTurnOrder and countSkills treat as available,
   * and returns its id, or -1 if none matches. advanceDialog calls it for each level gained, so a
   * skill unlocks at its level.
   */
  private byte pickEnemyAction(int rand, byte phase) {
    skillTotal = (byte) PlayerData.defaultOrder[rand].length;
    for (int i = (byte) (skillTotal - 1); i >= 0; i--) {
      if (phase == PlayerData.statTable[PlayerData.defaultOrder[rand][i]][7]) {
        PlayerData.statTable[PlayerData.defaultOrder[rand][i]][10] = 0;
        return PlayerData.defaultOrder[rand][i];
      }
    }
    return -1;
  }

  /**
   * Sends an incoming hit to a guarding unit. When playerSide is true, the candidates are
   * player-side helpers whose second gauge is full (slot 2 at or above slot 3 and not -1) and
   * whose health is above zero. Otherwise the candidates are members of the attacked leader's
   * group whose second gauge exactly equals its maximum. Returns the part of amount that still
   * reaches the original target, and leaves pickedIdx at the chosen guard, or at -1 when none
   * qualified.
   */
  private int resolveHit(boolean playerSide, int amount, int attkIndex) {
    int[] shields = new int[playerSide ? unitCount : enemyCount];
    int[] ratios = new int[playerSide ? unitCount : enemyCount];
    int count = 0;
    byte leader = 0;
    if (playerSide) {
      for (int i = 1; i < unitCount; i++) {
        if (fightState[(i << 2) + 2] >= fightState[(i << 2) + 3] && fightState[(i << 2) + 2] != -1
            && findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
                GameData.unitTable, GameData.healthIndex) > 0) {
          shields[count] = findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
              GameData.unitTable, GameData.defenseIndex);
          // Each candidate's ratio is the incoming amount per mille of its health; findTarget
          // matches the smallest ratio again to find the unit.
          ratios[count] = amount * 1000 / findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])),
              GameData.lowByte(toUnsignedShort(unitFlags[i])), GameData.unitTable, GameData.healthIndex);
          count++;
        }
      }
    } else {
      leader = groupLeaderOf(attkIndex);
      for (int i = leader + 1; i <= unitStats[leader][10] + leader; i++) {
        if (damageSums[(i << 2) + 2] == damageSums[(i << 2) + 3] && damageSums[(i << 2) + 2] != -1 && unitStats[i][GameData.healthIndex] > 0) {
          shields[count] = unitStats[i][GameData.defenseIndex];
          ratios[count] = amount * 100 / unitStats[i][GameData.healthIndex];
          count++;
        }
      }
    }
    if (count == 0) {
      pickedIdx = -1;
    } else {
      // When more than one guard qualifies, the shields are sorted first. A defense of at least
      // the incoming amount lets that guard take the whole hit. -100 means no guard is strong
      // enough, so one is picked by ratio and takes the overflow.
      int shield = pickValue(count > 1 ? MathUtil.sortValues(shields, count) : shields, count, amount);
      guardAnimation.setPosAnim(actors[0].posX - 100, actors[0].posY + 10, (byte) 0);
      guardAnimation.setRunning(true);
      guardEffect.setPosAnim(actors[0].posX - 40, actors[0].posY - 20, (byte) 2);
      guardEffect.setStopped(true);
      if (shield == -100) {
        pickedIdx = findTarget(playerSide, amount, MathUtil.sortValues(ratios, count)[0], GameData.healthIndex, leader);
        if (playerSide) {
          short health = GameData.unitTable[groupIndex[pickedIdx - 1]][GameData.healthIndex];
          // Amount 50 against defense 20 leaves an overflow of 30. With 25 health the guard falls
          // at -5, and 5 carries on to the original target.
          int overflow = amount - GameData.unitTable[groupIndex[pickedIdx - 1]][GameData.defenseIndex];
          short shown = showDamage(actors[pickedIdx], playerSide, overflow, true, cursor);
          applyEffectOnTarget(!playerSide, pickedIdx, cursor);
          short remaining = (short) (health - shown);
          markDead(playerSide, pickedIdx);
          if (remaining <= 0) {
            GameData.unitTable[groupIndex[pickedIdx - 1]][GameData.healthIndex] = 0;
            actors[pickedIdx].setStopped(false);
            // A fallen helper's table row and its gauges are set to -1, which frees its slot.
            for (int i = 0; i < GameData.unitTable[groupIndex[pickedIdx - 1]].length; i++) {
              GameData.unitTable[groupIndex[pickedIdx - 1]][i] = -1;
            }
            fightState[pickedIdx << 2] = -1;
            fightState[(pickedIdx << 2) + 1] = -1;
            fightState[(pickedIdx << 2) + 2] = -1;
            fightState[(pickedIdx << 2) + 3] = -1;
            amount = Math.abs(remaining);
            return amount;
          }
          GameData.unitTable[groupIndex[pickedIdx - 1]][GameData.healthIndex] = remaining;
          amount = 0;
        } else {
          int overflow = amount - unitStats[pickedIdx][GameData.defenseIndex];
          short shown = showDamage(actors[pickedIdx + unitCount], !playerSide, overflow, true, targetIndex);
          applyEffectOnTarget(playerSide, targetIndex, pickedIdx);
          unitStats[pickedIdx][GameData.healthIndex] = unitStats[pickedIdx][GameData.healthIndex] - shown;
          markDead(playerSide, pickedIdx);
          if (unitStats[pickedIdx][GameData.healthIndex] <= 0) {
            int rest = unitStats[pickedIdx][GameData.healthIndex];
            unitStats[pickedIdx][GameData.healthIndex] = 0;
            actors[pickedIdx + unitCount].setStopped(false);
            amount = Math.abs(rest);
          } else {
            amount = 0;
          }
        }
      } else {
        if (playerSide) {
          for (int i = 1; i < unitCount; i++) {
            if (fightState[(i << 2) + 2] >= fightState[(i << 2) + 3] && fightState[(i << 2) + 2] != -1
                && findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
                    GameData.unitTable, GameData.defenseIndex) == shield) {
              pickedIdx = i;
              showDamage(actors[pickedIdx], playerSide, 0, true, cursor);
              applyEffectOnTarget(!playerSide, pickedIdx, cursor);
              break;
            }
          }
        } else {
          for (int i = leader + 1; i <= unitStats[leader][10] + leader; i++) {
            if (damageSums[(i << 2) + 2] >= damageSums[(i << 2) + 3] && damageSums[(i << 2) + 2] != -1
                && unitStats[i][GameData.defenseIndex] == shield && i <= unitStats[leader][10] + leader) {
              pickedIdx = i;
              showDamage(actors[pickedIdx + unitCount], !playerSide, 0, true, targetIndex);
              applyEffectOnTarget(playerSide, targetIndex, pickedIdx);
              break;
            }
          }
        }
        // The guard that blocked spends its second gauge.
        markDead(playerSide, pickedIdx);
        amount = 0;
      }
    }
    return amount;
  }

  /**
   * Weighted pick among the count effects stored after GameData.countIndex. Each column counts
   * twice: GameData.toByte of it is the weight, and the whole value is the effect returned.
   * Weights 30 and 50 with a roll of 40: 40 > 30, the total becomes 80, and the second effect is
   * returned. A roll above the sum, a row with no effects, or no matching row gives emptyMarker.
   */
  private static short lookupSkillRoll(int id, int pos, short[][] arr) {
    short effect = GameData.emptyMarker;
    for (int i = 0; i < arr.length; ++i) {
      if (id == arr[i][GameData.idIndex] && pos == arr[i][GameData.posIndex]) {
        if (arr[i][GameData.countIndex] > 0) {
          short total = (short) GameData.toByte(arr[i][GameData.countIndex + 1]);
          int roll = MathUtil.randomInRange(0, 100);
          for (int k = 1; k <= arr[i][GameData.countIndex]; ++k) {
            if (roll <= total) {
              return arr[i][k + GameData.countIndex];
            }
            if (k < arr[i][GameData.countIndex]) {
              total = (short) (total + GameData.toByte(arr[i][GameData.countIndex + k + 1]));
            }
          }
        } else {
          effect = GameData.emptyMarker;
        }
        break;
      }
    }
    return effect;
  }

  /**
   * Exchange-sorts orderIndex by actor y so that units further down the screen are drawn later, on
   * top. It covers all unitCount + enemyCount entries. keepSlot -1 skips the second pass; any
   * other value swaps that entry with the last one the sort touched.
   */
  private void sortByY(int keepSlot) {
    byte var2 = 0;
    int var3 = 0;
    for (int i = 0; i < unitCount + enemyCount - 1; ++i) {
      for (int j = i + 1; j < unitCount + enemyCount; ++j) {
        if (actors[orderIndex[j]].posY < actors[orderIndex[i]].posY) {
          var2 = orderIndex[i];
          orderIndex[i] = orderIndex[j];
          orderIndex[j] = var2;
          var3 = i;
        } else {
          var2 = orderIndex[j];
          var3 = j;
        }
      }
    }
    if (keepSlot != -1) {
      for (int i = 0; i < unitCount + enemyCount; ++i) {
        if (keepSlot == orderIndex[i] && keepSlot != var2) {
          orderIndex[i] = var2;
          orderIndex[var3] = (byte) keepSlot;
        }
      }
    }
  }

  /**
   * Ends a turn: the mode returns to -1 and any item is cleared. The actor's main gauge goes to 0
   * only when it had reached its maximum. isAlly chooses between fightState and damageSums.
   */
  private void resetCooldown(int target, boolean isAlly) {
    mode = -1;
    selectedSkill = -1;
    if (isAlly) {
      if (fightState[target << 2] >= fightState[(target << 2) + 1]) {
        fightState[target << 2] = 0;
      }
    } else if (damageSums[target << 2] >= damageSums[(target << 2) + 1]) {
      damageSums[target << 2] = 0;
    }
  }

  /**
   * Draws the skill list for the unit's row. Three rows start at skillScroll, 27 pixels apart, and
   * the highlighted row swaps its frame and text colours. Locked rows show a fixed text. Below the
   * list goes either the unlock level of a locked skill or the labels of a learned one.
   */
  private void drawSkillMenu(Painter g, int unit) {
    int top = Layout.centerY - 82;
    GameHud.resetClip(g);
    drawFrame(g, 97, top - 5, 7105645, 936568, 166, 174, 5);
    drawFrame(g, 107, top + 81 + 4, 1733002, 12188412, 146, 78, 3);
    GameHud.drawScrollBar(g, 246, top, 73, (byte) PlayerData.defaultOrder[unit].length, skillCursor, 12188412, 1733002);
    for (int i = skillScroll; i < skillScroll + 3; i++) {
      drawFrame(g, 113, (i - skillScroll) * 27 + top + 3, skillCursor == i ? 1733002 : 7105645,
          skillCursor == i ? 12188412 : 1733002, 120, 20, 3);
      if (i >= learnedSkillCount) {
        GameHud.drawText(g, ResourceLoader.texts[73], 173, (i - skillScroll) * 27 + (top + 14),
            skillCursor == i ? 9265 : 14212532, 3);
      } else {
        GameHud.drawText(g, ResourceLoader.texts[PlayerData.skillIds[PlayerData.defaultOrder[unit][i]]], 173,
            (i - skillScroll) * 27 + (top + 18), skillCursor == i ? 9265 : 14212532, 33);
      }
    }
    if (skillCursor >= learnedSkillCount) {
      GameHud.drawText(g, "习得等级:" + PlayerData.statTable[PlayerData.defaultOrder[unit][skillCursor]][7] + "级", 180,
          top + 3 + 81 + 14 + 27, 3, 3085102);
    } else {
      for (int i = 0; i < PlayerData.skillLabels.length; i++) {
        GameHud.drawText(g, PlayerData.skillLabels[i], 180, i * 27 + (top + 3 + 81 + 14 - GameText.halfFontHeight), 17, 3085102);
      }
    }
  }

  /**
   * Draws the leader's two bars from currentStats against computedStats at indices 2 and 3, 95
   * pixels at full: 30 of 120 gives 23. Below a quarter of the index-3 maximum, blinkTimer runs
   * from 0 to 8. For values 4 to 8 the index-3 bar is left out and its backing stripe changes
   * colour.
   */
  private static void drawStatusPanel(Painter g, int x, int y) {
    drawStripes(g, x, y - 31, 14869218, 8882055, 7237230, 95);
    if (blinkTimer < 4) {
      drawStripes(g, x, y - 16, 14869218, 8882055, 7237230, 95);
    } else {
      drawStripes(g, x, y - 16, 12924380, 7671512, 5312692, 95);
    }
    drawStripes(g, x, y - 28, 15788224, 9336636, 4402705, 95);
    drawStripes(g, x, y - 13, 15788224, 9336636, 4402705, 95);
    if (PlayerData.currentStats[0][3] < PlayerData.computedStats[0][3] / 4) {
      ++blinkTimer;
      if (blinkTimer > 8) {
        blinkTimer = 0;
      }
    } else {
      blinkTimer = 0;
    }
    for (int i = 0; i < 2; ++i) {
      short cur = PlayerData.currentStats[0][i + 2];
      short max = PlayerData.computedStats[0][i + 2];
      if (i == 0 || blinkTimer < 4) {
        int barY = y - 31 + i * 15;
        int c1 = hpColors[i * 3];
        int c2 = hpColors[i * 3 + 1];
        int c3 = hpColors[i * 3 + 2];
        if (cur <= 0) {
          cur = 0;
        }
        drawStripes(g, x, barY, c1, c2, c3, cur * 95 / max);
      }
      GameHud.drawNumber(g, PlayerData.currentStats[0][i + 2] < 0 ? 0 : PlayerData.currentStats[0][i + 2], x + 60,
          i * 15 + (y - 35), 2, 24);
      GameHud.drawImageRegion(g, ResourceLoader.extraImages[2], 60, 0, 5, 7, 0, x + 60, y - 35 + i * 15);
      GameHud.drawNumber(g, PlayerData.computedStats[0][i + 2], x + 65, i * 15 + (y - 35), 2, 20);
    }
    GameHud.drawImageRegion(g, uiImage, 0, 0, 31, 13, 0, x - 41, y - 35);
    GameHud.drawImageRegion(g, uiImage, 0, 14, 31, 13, 0, x - 41, y - 19);
    for (int i = 0; i < 2; ++i) {
      GameHud.drawImageRegion(g, uiImage, 0, 27, 23, 12, 0, x - 6, y - 32 + i * 15);
      GameHud.drawImageRegion(g, uiImage, 4, 42, 6, 7, 0, x + 96, y - 32 + i * 15);
    }
  }

  /**
   * Adds a flash bar 6 pixels high, at the actor's y relative to the origin, to the ring of 10.
   * drawBattle draws it with drawBar and shrinks it by 1 each frame. isOpponent raises it by half
   * the opponent's height.
   */
  private void addFloatText(int actor, boolean isOpponent) {
    floatTexts[floatIndex][0] = floatLife;
    if (isOpponent) {
      floatTexts[floatIndex][1] = (short) (Layout.centerY + actors[actor].posY - originY - (unitHeights[actor - unitCount] >> 1));
    } else {
      floatTexts[floatIndex][1] = (short) (Layout.centerY + actors[actor].posY - originY);
    }
    ++floatIndex;
    if (floatIndex >= floatTexts.length) {
      floatIndex = 0;
    }
  }

  /**
   * Draws up to three status icons with their remaining timers over player unit i, one for each
   * running pair 0 to 2, 16 pixels apart. A helper at 0 health shows none.
   */
  private void drawUnitStatus(Painter g, int i) {
    if (isAlly(unitFlags[i])) {
      if (PlayerData.computedStats[i][2] > 0) {
        int shown = 0;
        for (int j = 0; j < 3; j++) {
          if (hitTimers[i][(j << 1) + 1] > 0) {
            GameHud.drawImageRegion(g, monsterImage, j * 9, 0, 9, 9, 0, heroPos[i][0] + 180 + 6 + shown * 16,
                Layout.centerY + heroPos[i][1] - 57);
            drawLabel(g, hitTimers[i][(j << 1) + 1], heroPos[i][0] + 180 + 6 + shown * 16 + 7,
                Layout.centerY + heroPos[i][1] - 57 + 3, 0);
            shown++;
          }
        }
        return;
      }
    } else if (GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex] > 0) {
      int shown = 0;
      for (int j = 0; j < 3; j++) {
        if (hitTimers[i][(j << 1) + 1] > 0) {
          GameHud.drawImageRegion(g, monsterImage, j * 9, 0, 9, 9, 0, heroPos[i][0] + 180 + 6 + shown * 16,
              Layout.centerY + heroPos[i][1] - 57);
          drawLabel(g, hitTimers[i][(j << 1) + 1], heroPos[i][0] + 180 + 6 + shown * 16 + 7,
              Layout.centerY + heroPos[i][1] - 57 + 3, 0);
          shown++;
        }
      }
    }
  }

  /**
   * Draws a full-width bar of height h centred on yc. Even and odd heights use different colours,
   * so a shrinking bar flickers.
   */
  private static void drawBar(Painter g, int yc, int h) {
    GameHud.fillRectColor(g, 0, yc - (h >> 1), 360, h, h % 2 == 0 ? 16777215 : 13494969);
  }

  /**
   * Reads /d/<name>.hy: a byte count of UTF names, then a byte column count, then that many shorts
   * per name into heroData. An IOException is swallowed.
   */
  public static void loadStrings(String name) {
    try {
      DataInputStream dis = new DataInputStream(MIDPHelper.b(name.getClass(), "/d/" + name + ".hy"));
      recordCount = dis.readByte();
      unitNameTable = new String[recordCount];
      for (int i = 0; i < recordCount; ++i) {
        unitNameTable[i] = dis.readUTF();
      }
      attributeCount = dis.readByte();
      heroData = new short[recordCount][attributeCount];
      for (int i = 0; i < recordCount; ++i) {
        for (int j = 0; j < attributeCount; ++j) {
          heroData[i][j] = dis.readShort();
        }
      }
      dis.close();
      System.gc();
    } catch (IOException e) {
    }
  }

  /**
   * Plays a chosen action in mode 7. With isAttack true it runs skill animation prevTarget. On its
   * hit frame every targeted living opponent takes showHitEffect, from the leader (0) for an item
   * or from prevTarget otherwise. When the animation ends, opponents are settled and the turn
   * closes, except that a helper goes back through its arrow (anim 1, mode 14). With isAttack
   * false it waits for cancelButton to finish and then ends the turn.
   */
  private void handleCommand(boolean isAttack) {
    if (isAttack) {
      if (skillAnimations[prevTarget] != null) {
        if (ActorMover.hasWidth(skillAnimations[prevTarget])) {
          if (cursor == 100) {
            for (int i = 0; i < enemyCount; i++) {
              if (isAlly(unitKinds[i])) {
                if (unitStats[i][2] > 0) {
                  showHitEffect(selectedSkill == -1 ? prevTarget : 0, i, true, isAttack, true, false);
                }
              } else if (unitStats[i][GameData.healthIndex] > 0) {
                showHitEffect(selectedSkill == -1 ? prevTarget : 0, i, true, isAttack, true, false);
              }
            }
          } else if (isAlly(unitKinds[cursor])) {
            if (unitStats[cursor][2] > 0) {
              showHitEffect(selectedSkill == -1 ? prevTarget : 0, cursor, true, isAttack, true, false);
            }
          } else if (unitStats[cursor][GameData.healthIndex] > 0) {
            showHitEffect(selectedSkill == -1 ? prevTarget : 0, cursor, true, isAttack, true, false);
          }
        }
        if (skillAnimations[prevTarget].tickEvery(nextPhase)) {
          nextPhase = 1;
          if (battleState == 2) {
            for (int i = 0; i < enemyCount; i++) {
              refreshUnit(i);
            }
          } else {
            refreshUnit(cursor);
          }
          // prevTarget equal to unitCount marks the shared item animation set in
          // handleTargetInput; the turn belongs to the leader, so its gauge is the one reset.
          if (prevTarget == unitCount) {
            if (opponentsDefeated()) {
              setMode(11);
            } else {
              resetCooldown(0, true);
            }
            showActionMenu(false);
          } else {
            if (!isAlly(unitFlags[prevTarget])) {
              for (int i = 0; i < arrowButtons.length; i++) {
                if (GameData.unitTable[groupIndex[i]][GameData.healthIndex] > 0) {
                  arrowButtons[i].setPosAnim(actors[i + 1].posX, actors[i + 1].posY, (byte) 1);
                  arrowButtons[i].setStopped(true);
                }
              }
              setMode(14);
              skillAnimations[prevTarget].setRunning(false);
              return;
            }
            if (opponentsDefeated()) {
              setMode(11);
            } else {
              resetCooldown(prevTarget, true);
            }
            showActionMenu(false);
          }
        }
      }
    } else if (cancelButton.advanceAttackCounter(1)) {
      cancelButton.setStopped(false);
      resetCooldown(prevTarget, true);
    }
  }

  /**
   * Mode 11. Each confirm or idle frame advances one step. A pending hitDelay is applied first.
   * Then each remaining level step raises queueCounter and checks for a skill unlocked at that
   * level. Then the next reward entry is handled: entries up to PlayerData.queueSize go to
   * addExp, the next one to giveReward, and later ones to addItem. After the last
   * entry the screen changes to 14.
   */
  private void advanceDialog() {
    // Each step needs GameScreen.isReady, and then either an idle frame or a confirm key.
    if ((GameScreen.isIdle() || GameScreen.isKeyPressed(196640)) && GameScreen.isReady()) {
      if (hitDelay > -1) {
        GameScreen.showSkill(queueIndex, hitDelay);
        hitDelay = -1;
      } else if (repeatCount > 0) {
        queueCounter++;
        GameScreen.showLevel(queueIndex, queueCounter);
        hitDelay = pickEnemyAction(queueIndex, queueCounter);
        repeatCount--;
      } else {
        queueIndex++;
        // With queueIndex starting at -1, the first pass handles entry 0.
        if (queueIndex < PlayerData.queueSize + 1) {
          GameScreen.addExp(queueIndex, damageQueue[queueIndex]);
          if (queueRepeat > 0) {
            repeatCount = queueRepeat;
          }
        } else if (queueIndex == PlayerData.queueSize + 1) {
          GameScreen.giveReward(damageQueue[queueIndex]);
        } else if (queueIndex < queueSize) {
          GameScreen.addItem(damageQueue[queueIndex], 1, false);
          PlayerData.clearQueueFlags();
        } else {
          GameScreen.setNextScreen(14);
        }
      }
    }
  }

  /**
   * Draws a health card over each living tagged leader, 30 wide, scaled by column 2 against
   * unitMaxHp. Status icons for running pairs 0 to 2 go over every living opponent. Members have
   * no card, so their icons sit 15 pixels lower.
   */
  private void drawUnitStatuses(Painter g) {
    for (int i = 0; i < enemyCount; i++) {
      if (isAlly(unitKinds[i])) {
        if (unitStats[i][2] > 0) {
          GameHud.drawPanelCard(g, actors[unitCount + i].posX - MapView.getScrollX() - 16,
              actors[unitCount + i].posY - MapView.getScrollY() - unitHeights[i] - 10, 5, GameText.colors[0], GameText.colors[1],
              unitStats[i][2] * 30 / unitMaxHp[i], 30);
          int count = 0;
          for (int j = 0; j < 3; j++) {
            if (dotTimers[i][(j << 1) + 1] > 0) {
              GameHud.drawImageRegion(g, monsterImage, j * 9, 0, 9, 9, 0, count * 16 + (actors[unitCount + i].posX - MapView.getScrollX() - 7),
                  actors[unitCount + i].posY - MapView.getScrollY() - unitHeights[i] - 20);
              GameHud.drawNumber(g, dotTimers[i][(j << 1) + 1], actors[unitCount + i].posX - MapView.getScrollX() - 7 + count * 16 + 7,
                  actors[unitCount + i].posY - MapView.getScrollY() - unitHeights[i] - 20 + 3, 2, 0);
              count++;
            }
          }
        }
      } else if (unitStats[i][GameData.healthIndex] > 0) {
        int count = 0;
        for (int j = 0; j < 3; j++) {
          if (dotTimers[i][(j << 1) + 1] > 0) {
            GameHud.drawImageRegion(g, monsterImage, j * 9, 0, 9, 9, 0, count * 16 + (actors[unitCount + i].posX - MapView.getScrollX() - 7),
                actors[unitCount + i].posY - MapView.getScrollY() - unitHeights[i] - 5);
            GameHud.drawNumber(g, dotTimers[i][(j << 1) + 1], actors[unitCount + i].posX - MapView.getScrollX() - 7 + count * 16 + 7,
                actors[unitCount + i].posY - MapView.getScrollY() - unitHeights[i] - 5 + 3, 2, 0);
            count++;
          }
        }
      }
    }
  }

  /**
   * Plays an opponent's attack in states 11 and 12. On the hit frame every targeted living player
   * unit takes showHitEffect; in state 12 the guard chosen by resolveHit is skipped once and
   * pickedIdx is cleared. Each hit unit is settled when its animation ends. When the attacker's
   * animation ends, it returns to its formation spot and the turn closes, or mode 12 starts if the
   * leader has fallen.
   */
  private void handleEnemyCommand(boolean showEffect) {
    if (ActorMover.hasWidth(actors[unitCount + prevCursor])) {
      for (int i = 0; i < unitCount; i++) {
        if (targetIndex == 100 || targetIndex == i) {
          if (battleState == 12 && pickedIdx == i) {
            pickedIdx = -1;
          } else if (isAlly(unitFlags[i])) {
            if (PlayerData.currentStats[0][2] > 0) {
              showHitEffect(i, prevCursor, false, showEffect, true, false);
            }
          } else if (findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[i])), GameData.lowByte(toUnsignedShort(unitFlags[i])),
              GameData.unitTable, GameData.healthIndex) > 0) {
            showHitEffect(i, prevCursor, false, showEffect, true, false);
          }
        }
      }
    }
    if (battleState == 12) {
      for (int i = 0; i < unitCount; i++) {
        if (actors[i].advanceAttackCounter(1)) {
          clearDeadUnit(i);
        }
      }
    } else if (actors[targetIndex].advanceAttackCounter(1)) {
      clearDeadUnit(targetIndex);
    }
    if (actors[unitCount + prevCursor].advanceAttackCounter(nextPhase)) {
      nextPhase = 1;
      if (battleState == 12) {
        for (int i = 0; i < unitCount; i++) {
          clearDeadUnit(i);
        }
      } else {
        clearDeadUnit(targetIndex);
      }
      actors[prevCursor + unitCount].setPosAnim(originX + enemyPos[prevCursor][0], originY + enemyPos[prevCursor][1], (byte) 0);
      if (leaderDefeated()) {
        setMode(12);
      } else if (PlayerData.currentStats[0][2] >= 0) {
        resetCooldown(prevCursor, false);
      }
    }
  }

  /**
   * Shows the victory banner while queueIndex is still -1, then the GameScreen overlay for each
   * reward, and nothing while a message is up.
   */
  private void drawResult(Painter g) {
    if (!GameHud.messageActive) {
      if (queueIndex < 0) {
        GameHud.drawBox(g, 100, Layout.centerY - GameText.lineHeight - 6, 160, GameText.lineHeight + 6 << 1, 0);
        GameHud.drawText(g, "战斗胜利", 180, Layout.centerY, 3, 14732264);
      } else if (queueIndex < queueSize) {
        GameScreen.drawOverlay(g);
      }
    }
  }

  /**
   * With showInfo false it closes an action: the animation stops, and every player unit goes back
   * to formation, the leader with anim 3 when fallen. With showInfo true it places skill animation
   * prevTarget according to battleState and takes the cost. An item takes comboTable column 3
   * percent of the leader's index-3 maximum. For a skill, unless statTable column 5 is -1, the
   * actor plays column 6 as its anim.
   */
  private void showActionMenu(boolean showInfo) {
    int none = 0;
    if (!showInfo) {
      skillAnimations[prevTarget].setRunning(false);
      for (int i = 0; i < unitCount; i++) {
        if (isAlly(unitFlags[i])) {
          actors[i].setPosAnim(originX + heroPos[i][0], originY + heroPos[i][1], PlayerData.currentStats[i][2] > 0 ? (byte) 0 : (byte) 3);
        }
        if (!isAlly(unitFlags[i])) {
          if (GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex] > 0) {
            actors[i].setStopped(true);
          }
        } else {
          actors[0].setStopped(true);
        }
      }
      sortByY(-1);
      return;
    }
    switch (battleState) {
      case -1:
        skillAnimations[prevTarget].setPosAnim(originX + heroPos[targetIndex][0] + 60, originY + heroPos[targetIndex][1] - 70,
            selectedSkill == -1 ? (byte) PlayerData.statTable[selectedAction][4] : (byte) 0);
        break;
      case 1:
        skillAnimations[prevTarget].setPosAnim(originX + enemyPos[cursor][0] + 60, originY + enemyPos[cursor][1] - 70,
            selectedSkill == -1 ? (byte) PlayerData.statTable[selectedAction][4] : (byte) 0);
        break;
      case 2:
        skillAnimations[prevTarget].setPosAnim(originX + heroPos[prevTarget][0] + 60, originY + heroPos[0][1] - 70,
            selectedSkill == -1 ? (byte) PlayerData.statTable[selectedAction][4] : (byte) 0);
        break;
      default:
        break;
    }
    skillAnimations[prevTarget].setRunning(true);
    if (selectedSkill != -1) {
      for (int i = 0; i < unitCount; i++) {
        actors[i].setStopped(false);
      }
      actors[0].setStopped(true);
      sortByY(-1);
      damageValue = PlayerData.computedStats[0][3] * PlayerData.comboTable[selectedSkill / 100][selectedSkill % 100][3] / 100;
      PlayerData.currentStats[0][3] -= damageValue;
      return;
    }
    if (PlayerData.statTable[selectedAction][5] != 0) {
      for (int i = 0; i < unitCount; i++) {
        actors[i].setStopped(false);
      }
    }
    switch (PlayerData.statTable[selectedAction][5]) {
      case -1:
        sortByY(-1);
        break;
      default:
        actors[prevTarget].setAnim((byte) PlayerData.statTable[selectedAction][6]);
        actors[prevTarget].setStopped(true);
        sortByY(-1);
        break;
    }
    // A damageValue of zero or less takes nothing.
    PlayerData.currentStats[prevTarget][3] -= damageValue > 0 ? damageValue : none;
  }

  /**
   * Slot 0 shows the leader's gauge as a 26-wide gradient whose height is the unfilled part; with
   * a maximum of 4800 and a gauge of 1200, the height is 24. Slots past cacheSize are drawn
   * locked and empty rows as empty frames. Other slots go through drawItem with the main gauge, or
   * with the second gauge when the main one is -1.
   */
  private void drawHud(Painter g) {
    GameHud.drawImageRegion(g, uiImage, 34, 0, 17, 34, 0, panelX - 13, panelY + 3);
    for (int i = 0; i <= GameData.slotCount; i++) {
      if (i == 0) {
        GameHud.resetClip(g);
        GameHud.drawImage(g, gaugeImage, 0, panelX - 45, panelY, 0);
        GameHud.fillGradient(g, panelX - 45, panelY, 26, (fightState[(i << 2) + 1] - fightState[i << 2]) * 32 / fightState[(i << 2) + 1], 0, 136);
      } else if (i > GameData.cacheSize) {
        GameHud.drawFrame(g, panelX + (GameData.tileSize + 7) * (i - 1) + 12, panelY + 5, 24, 24, 11);
        drawSelector(g, panelX + (GameData.tileSize + 7) * (i - 1) + 13, panelY + 6);
        GameHud.drawImageRegion(g, uiImage, 27, 35, 14, 15, 0, panelX + (GameData.tileSize + 7) * (i - 1) + 17, panelY + 10);
      } else if (i > groupIndex.length || GameData.unitTable[groupIndex[i - 1]][GameData.idIndex] == -1
          || GameData.unitTable[groupIndex[i - 1]][GameData.posIndex] == -1) {
        GameHud.drawFrame(g, panelX + (GameData.tileSize + 7) * (i - 1) + 12, panelY + 5, 24, 24, 11);
        drawSelector(g, panelX + (GameData.tileSize + 7) * (i - 1) + 13, panelY + 6);
      } else if (fightState[(i << 2) + 1] != -1) {
        if (fightState[i << 2] != -1) {
          GameData.drawItem(g, GameData.unitTable[groupIndex[i - 1]][GameData.iconIndex], GameData.unitTable[groupIndex[i - 1]][GameData.maxHealthIndex],
              GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex], fightState[i << 2], fightState[(i << 2) + 1],
              panelX + (GameData.tileSize + 7) * (i - 1) + 12, panelY + 5);
        } else {
          GameData.drawItem(g, GameData.unitTable[groupIndex[i - 1]][GameData.iconIndex], GameData.unitTable[groupIndex[i - 1]][GameData.maxHealthIndex],
              GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex], fightState[(i << 2) + 2], fightState[(i << 2) + 3],
              panelX + (GameData.tileSize + 7) * (i - 1) + 12, panelY + 5);
        }
      } else {
        GameData.drawItem(g, GameData.unitTable[groupIndex[i - 1]][GameData.iconIndex], GameData.unitTable[groupIndex[i - 1]][GameData.maxHealthIndex],
            GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex], fightState[(i << 2) + 2], fightState[(i << 2) + 3],
            panelX + (GameData.tileSize + 7) * (i - 1) + 12, panelY + 5);
      }
    }
  }

  private static void setGuard(boolean playerAttacks) {
    guardFlag = true;
  }

  /**
   * Returns points for a group of 1 to 4 relative to (x, y): the leader first, then members 40 to
   * the right (30 with four members), spread 15 or 23 pixels vertically. Any other size returns a
   * single point.
   */
  private static int[][] buildFormation(int size, int x, int y) {
    int[][] points;
    switch (size) {
      case 2:
        points = new int[][]{{x, y}, {x + 40, y}};
        break;
      case 3:
        points = new int[][]{{x, y}, {x + 40, y - 15}, {x + 40, y + 15}};
        break;
      case 4:
        points = new int[][]{{x, y}, {x + 40, y}, {x + 30, y - 23}, {x + 30, y + 23}};
        break;
      default:
        points = new int[][]{{x, y}};
        break;
    }
    return points;
  }

  private static void drawBackgroundPanel(Painter g) {
    GameHud.resetClip(g);
    drawStatusPanel(g, 47, 50);
  }

  /**
   * Adds amount to the unit's current index 2 and caps it at the computed maximum; only the upper
   * end is capped.
   */
  private static void healUnit(int unit, int amount) {
    PlayerData.currentStats[unit][2] += amount;
    if (PlayerData.currentStats[unit][2] > PlayerData.computedStats[unit][2]) {
      PlayerData.currentStats[unit][2] = PlayerData.computedStats[unit][2];
    }
  }

  /**
   * Reorders the skills in row so the available ones come first, each part keeping its original
   * order. A skill is available when column 10 is 0 or the player level has reached column 7: {A
   * locked, B, C locked, D} becomes {B, D, A, C}. countSkills then counts the front part as
   * learned.
   */
  private void sortTurnOrder(int row) {
    byte[] sorted = new byte[PlayerData.defaultOrder[0].length];
    byte count = (byte) PlayerData.defaultOrder[row].length;
    byte next = 0;
    for (int i = 0; i < count; i++) {
      if (PlayerData.statTable[PlayerData.defaultOrder[row][i]][10] == 0
          || PlayerData.getLevel() >= PlayerData.statTable[PlayerData.defaultOrder[row][i]][7]) {
        sorted[next] = PlayerData.defaultOrder[row][i];
        ++next;
      }
    }
    for (int i = 0; i < count; i++) {
      if (PlayerData.statTable[PlayerData.defaultOrder[row][i]][10] != 0
          && PlayerData.getLevel() < PlayerData.statTable[PlayerData.defaultOrder[row][i]][7]) {
        sorted[next] = PlayerData.defaultOrder[row][i];
        ++next;
      }
    }
    for (int i = 0; i < count; i++) {
      PlayerData.defaultOrder[row][i] = sorted[i];
    }
    availableCount = 0;
  }

  /**
   * Lowers a player unit's health: index 2 for the leader, the table health for a helper, stopping
   * at 0. A helper at 0 has its row and gauges set to -1, and every helper slot at 0 health is
   * then cleared in GameData.
   */
  private void damageUnit(int unit, int amount) {
    int col = 0;
    if (isAlly(unitFlags[unit])) {
      PlayerData.currentStats[unit][2] -= amount;
      if (PlayerData.currentStats[unit][2] <= 0) {
        PlayerData.currentStats[unit][2] = 0;
      }
    } else {
      GameData.unitTable[groupIndex[unit - 1]][GameData.healthIndex] -= amount;
      if (GameData.unitTable[groupIndex[unit - 1]][GameData.healthIndex] <= 0) {
        GameData.unitTable[groupIndex[unit - 1]][GameData.healthIndex] = 0;
        actors[unit].setStopped(false);
        for (; col < GameData.unitTable[groupIndex[unit - 1]].length; ++col) {
          GameData.unitTable[groupIndex[unit - 1]][col] = -1;
        }
        fightState[unit << 2] = -1;
        fightState[(unit << 2) + 1] = -1;
        fightState[(unit << 2) + 2] = -1;
        fightState[(unit << 2) + 3] = -1;
        for (int i = 1; i < unitCount; ++i) {
          if (GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex] <= 0) {
            GameData.clearSlot(groupIndex[i - 1]);
          }
        }
      }
    }
  }

  /**
   * Damage from player unit attacker to opponent target: attack² / (attack + defense), so 40
   * against 60 gives 1600 / 100 = 16. The leader's attack comes from computedStats and a helper's
   * from the table. Zero attack is a miss (-1 against a leader, 0 against a member), a result of 0
   * or less becomes -2, and a critical roll doubles the damage.
   */
  private int calcDamage(int attacker, int target) {
    int result = -2;
    short attack;
    if (isAlly(unitFlags[attacker])) {
      attack = PlayerData.computedStats[attacker][0];
    } else {
      attack = GameData.unitTable[groupIndex[attacker - 1]][GameData.attackIndex];
    }
    int damage;
    if (isAlly(unitKinds[target])) {
      if (attack > 0) {
        damage = attack * attack / (attack + unitStats[target][1]);
        if (damage <= 0) {
          damage = -2;
        }
        missFlags[slot] = false;
      } else {
        missFlags[slot] = true;
        damage = -1;
      }
    } else {
      int defense = unitStats[target][GameData.defenseIndex];
      if (damageSums[(target << 2) + 2] != -1) {
        // Members defend less while their second gauge is low: defense 60 at 500 of 1000 becomes
        // 30.
        defense = defense * damageSums[(target << 2) + 2] / damageSums[(target << 2) + 3];
      }
      if (attack > 0) {
        damage = attack * attack / (attack + defense);
        if (damage <= 0) {
          damage = -2;
        }
        missFlags[slot] = false;
      } else {
        missFlags[slot] = true;
        damage = 0;
      }
    }
    if (damage != -2) {
      if (isAlly(unitFlags[attacker])) {
        if (MathUtil.randomInRange(0, 100) < PlayerData.currentStats[attacker][6]) {
          damage *= 2;
          critFlags[slot] = true;
          popupSprites[slot].setPosAnim(actors[unitCount + target].posX, actors[unitCount + target].posY - unitHeights[target] - 20, (byte) 0);
          popupSprites[slot].setStopped(true);
        }
      } else if (MathUtil.randomInRange(0, 100) < findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[attacker])),
          GameData.lowByte(toUnsignedShort(unitFlags[attacker])), GameData.unitTable, GameData.critIndex)) {
        damage *= 2;
        critFlags[slot] = true;
        popupSprites[slot].setPosAnim(actors[unitCount + target].posX, actors[unitCount + target].posY - unitHeights[target] - 20, (byte) 0);
        popupSprites[slot].setStopped(true);
      }
      // A hit is raised to 1 only when no guard has been chosen.
      result = pickedIdx == -1 && damage < 1 ? 1 : damage;
    }
    return result;
  }

  /**
   * Stats for opponent unit in a random battle. A tagged leader rolls a level and copies its
   * monsterData row, replacing columns 0 to 2 with the growth formulas, then adds its experience
   * to damageQueue[0] and may add an item drop. A member copies GameData.statCount columns from
   * its records row, except that the level column goes into unitLevels.
   */
  private void initUnitStats(int unit) {
    int j = 0;
    if (isAlly(unitKinds[unit])) {
      unitLevels[unit] = (byte) (baseLevel + MathUtil.randomInRange(-1, 0));
      if (unitLevels[unit] < 1) {
        unitLevels[unit] = 1;
      }
      unitNames[unit] = MONSTER_NAMES[unitKinds[unit] & 0xffff];
      unitStats[unit] = new int[monsterAttrCount];
      for (int i = 0; i < monsterAttrCount; i++) {
        if (i == 0) {
          unitStats[unit][i] = growthHp(unitKinds[unit] & 0xffff, unitLevels[unit]);
        } else if (i == 2) {
          unitStats[unit][i] = growthDef(unitKinds[unit] & 0xffff, unitLevels[unit]);
        } else if (i == 1) {
          unitStats[unit][i] = growthAtk(unitKinds[unit] & 0xffff, unitLevels[unit]);
        } else {
          unitStats[unit][i] = monsterData[unitKinds[unit] & 0xffff][i];
        }
      }
      // exp is the quadratic in level - 1 from baseStats row 1 plus the decade bonus from
      // skillTable row 8: terms 2, 10 and 50 at level 3 give 8 + 20 + 50 = 78, plus the bonus.
      int exp = baseStats[1][termSquare] * (unitLevels[unit] - 1) * (unitLevels[unit] - 1)
          + baseStats[1][termLinear] * (unitLevels[unit] - 1) + baseStats[1][termConstant]
          + skillTable[8][(unitLevels[unit] - 1) / 10];
      for (int k = 0; k < 1; k++) {
        byte level = PlayerData.getLevel();
        if (level >= Effects.levelLimit && Effects.levelLimit != -1) {
          damageQueue[k] += 0;
        } else {
          int previous = damageQueue[k];
          // The reward grows by a fifth for each level the unit is above the player: exp 100 with
          // the unit at 12 and the player at 10 gives 140. A gap of -6 gives -20, which is floored
          // to 1. The result is multiplied by levelFactor and added. At or above levelLimit,
          // unless the cap is -1, nothing is added.
          damageQueue[k] = ((unitLevels[unit] - level) * exp / 5 + exp > 0 ? (unitLevels[unit] - level) * exp / 5 + exp : 1)
              * levelFactor + previous;
        }
      }
      if (MathUtil.randomInRange(0, 100) <= dropChance) {
        int[] previous = damageQueue;
        int length = previous.length;
        damageQueue = new int[damageQueue.length + 1];
        System.arraycopy(previous, 0, damageQueue, 0, length);
        // The drop comes from a random column of monsterGrowth row (level - 1) / 10.
        damageQueue[length] = monsterGrowth[(unitLevels[unit] - 1) / 10][MathUtil.randomInRange(0, growthCount - 1)];
      }
      return;
    }
    unitStats[unit] = new int[GameData.statCount + findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[unit])),
        GameData.lowByte(toUnsignedShort(unitKinds[unit])), GameData.records, GameData.countIndex)];
    for (; j < GameData.statCount; j++) {
      if (j == GameData.levelIndex) {
        unitLevels[unit] = (byte) findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[unit])),
            GameData.lowByte(toUnsignedShort(unitKinds[unit])), GameData.records, GameData.levelIndex);
      } else {
        unitStats[unit][j] = findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[unit])),
            GameData.lowByte(toUnsignedShort(unitKinds[unit])), GameData.records, j);
      }
    }
  }

  /**
   * Becomes true, and stays set in canEscape, when battleType is 1 in an alt-data battle and some
   * opponent has a maximum and a nonzero column 2.
   */
  private boolean checkEscape() {
    for (int i = 0; i < unitKinds.length; i++) {
      if (unitMaxHp[i] != 0 && unitStats[i][2] != 0 && battleType == 1 && unitMaxHp[i] != 0 && GameScreen.useAltData) {
        canEscape = true;
        return canEscape;
      }
    }
    return canEscape;
  }

  /**
   * Damage an opponent deals to player unit attacker. The opponent's attack (column 0 for a tagged
   * leader, attackIndex for a member) first goes through resolveHit, which may let a helper guard,
   * and what is left is power. The result is power² / (power + defense). A helper's defense is
   * scaled by its second gauge as in calcDamage, and the opponent's critical roll multiplies by
   * 1.2: 25 becomes 30.
   */
  private int calcCounter(int attacker, int target) {
    int power = resolveHit(true, isAlly(unitKinds[target]) ? unitStats[target][0] : unitStats[target][GameData.attackIndex], attacker);
    int damage;
    if (isAlly(unitFlags[attacker])) {
      if (power > 0) {
        damage = power * power / (power + PlayerData.computedStats[attacker][1]);
        if (damage <= 0) {
          damage = -2;
        }
        missFlags[slot] = false;
      } else {
        missFlags[slot] = true;
        damage = 0;
      }
    } else {
      int defense = findRecordValue(GameData.highByte(toUnsignedShort(unitFlags[attacker])),
          GameData.lowByte(toUnsignedShort(unitFlags[attacker])), GameData.unitTable, GameData.defenseIndex);
      if (fightState[(attacker << 2) + 2] != -1) {
        defense = defense * fightState[(attacker << 2) + 2] / fightState[(attacker << 2) + 3];
      }
      if (power > 0) {
        damage = power * power / (defense + power);
        if (damage <= 0) {
          damage = -2;
        }
        missFlags[slot] = false;
      } else {
        missFlags[slot] = true;
        damage = 0;
      }
    }
    if (damage != -2) {
      if (isAlly(unitKinds[target])) {
        if (MathUtil.randomInRange(0, 100) < unitStats[target][6]) {
          damage = damage * 12 / 10;
          critFlags[slot] = true;
          popupSprites[slot].setPosAnim(actors[attacker].posX, actors[attacker].posY - 20, (byte) 0);
          popupSprites[slot].setStopped(true);
        }
      } else if (MathUtil.randomInRange(0, 100) < unitStats[target][GameData.critIndex]) {
        damage = damage * 12 / 10;
        critFlags[slot] = true;
        popupSprites[slot].setPosAnim(actors[attacker].posX, actors[attacker].posY - 20, (byte) 0);
        popupSprites[slot].setStopped(true);
      }
      if (pickedIdx == -1 && damage < 1) {
        damage = 1;
      }
    }
    return damage;
  }

  /**
   * Alt-data stats. A tagged leader copies its heroData row, with column 2 multiplied by 100 (30
   * becomes 3000) and its level taken from column 11. A member reads every column of its records
   * row (statCount plus its effect count), except that the level goes into unitLevels.
   */
  private void loadUnitStats(int id) {
    int col = 0;
    if (isAlly(unitKinds[id])) {
      unitNames[id] = unitNameTable[toUnsignedShort(unitKinds[id])];
      unitStats[id] = new int[attributeCount];
      for (; col < attributeCount; ++col) {
        unitStats[id][col] = heroData[toUnsignedShort(unitKinds[id])][col];
        if (col == 2) {
          unitStats[id][col] *= 100;
        }
      }
      unitLevels[id] = (byte) unitStats[id][11];
      return;
    }
    unitStats[id] = new int[GameData.statCount + findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[id])),
        GameData.lowByte(toUnsignedShort(unitKinds[id])), GameData.records, GameData.countIndex)];
    for (; col < unitStats[id].length; ++col) {
      if (col == GameData.levelIndex) {
        unitLevels[id] = (byte) findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[id])),
            GameData.lowByte(toUnsignedShort(unitKinds[id])), GameData.records, GameData.levelIndex);
      } else {
        unitStats[id][col] = findRecordValue(GameData.highByte(toUnsignedShort(unitKinds[id])),
            GameData.lowByte(toUnsignedShort(unitKinds[id])), GameData.records, col);
      }
    }
  }

  /**
   * Settles player unit after an opponent's attack, but only while its actor's stopped flag is
   * false. A fallen leader is clamped at 0, loses the experience reward in damageQueue[0] and the
   * pending level steps, and plays anim 3. A fallen helper has its table row and gauges set to -1.
   */
  private void clearDeadUnit(int unit) {
    int col = 0;
    if (!actors[unit].stopped) {
      if (isAlly(unitFlags[unit])) {
        if (PlayerData.currentStats[0][2] <= 0) {
          PlayerData.currentStats[0][2] = 0;
          damageQueue[unit] = 0;
          queueRepeat = 0;
          actors[unit].setAnim((byte) 3);
        } else {
          actors[unit].setAnim((byte) 0);
        }
      } else {
        if (GameData.unitTable[groupIndex[unit - 1]][GameData.healthIndex] <= 0) {
          GameData.unitTable[groupIndex[unit - 1]][GameData.healthIndex] = 0;
          actors[unit].setStopped(false);
          for (; col < GameData.unitTable[groupIndex[unit - 1]].length; ++col) {
            GameData.unitTable[groupIndex[unit - 1]][col] = -1;
          }
          fightState[unit << 2] = -1;
          fightState[(unit << 2) + 1] = -1;
          fightState[(unit << 2) + 2] = -1;
          fightState[(unit << 2) + 3] = -1;
          return;
        }
        actors[unit].setAnim((byte) 0);
      }
    }
  }

  /**
   * Steps from index by step, with wrap-around, until it reaches a living opponent (health at index 2
   * for a leader, at healthIndex for a member). At least one must exist, or the loop never ends.
   */
  private void selectNextUnit(int index, int step) {
    if (isAlly(unitKinds[index])) {
      while (unitStats[index][isAlly(unitKinds[index]) ? 2 : GameData.healthIndex] <= 0) {
        index += step;
        if (index < 0) {
          index = (byte) (enemyCount - 1);
        } else if (index > enemyCount - 1) {
          index = 0;
        }
      }
    } else {
      while (unitStats[index][isAlly(unitKinds[index]) ? 2 : GameData.healthIndex] <= 0) {
        index += step;
        if (index < 0) {
          index = (byte) (enemyCount - 1);
        } else if (index > enemyCount - 1) {
          index = 0;
        }
      }
    }
    cursor = index;
  }

  /**
   * Sorts the row first, so that the count of available skills is also the number of learned
   * skills at the front of the row.
   */
  private byte countSkills(int unit) {
    availableCount = 0;
    skillTotal = (byte) PlayerData.defaultOrder[unit].length;
    sortTurnOrder(unit);
    for (int i = 0; i < skillTotal; ++i) {
      if (PlayerData.statTable[PlayerData.defaultOrder[unit][i]][10] == 0
          || PlayerData.getLevel() >= PlayerData.statTable[PlayerData.defaultOrder[unit][i]][7]) {
        ++availableCount;
      }
    }
    return availableCount;
  }

  /**
   * When helpers exist and roll is 80 or more, starts from a random helper and steps by step,
   * wrapping, past actors that are not moving. Otherwise the target is 0.
   */
  private void pickNextTarget(int roll, int step) {
    int target = 0;
    if (unitCount != 1 && roll >= 80) {
      target = MathUtil.randomInRange(1, unitCount - 1);
      // Skips actors whose isMoving() is false and wraps from the end back to 0.
      while (!actors[target].isMoving()) {
        target += step;
        if (target < 0) {
          target = (byte) (unitCount - 1);
          continue;
        }
        if (target > unitCount - 1) {
          target = 0;
        }
      }
    }
    targetIndex = target;
  }

  /**
   * Draws the two summon options in a framed box, highlighting menuIndex.
   */
  private void drawMenuButtons(Painter g) {
    GameHud.resetClip(g);
    drawFrame(g, 140, Layout.centerY - 45, 7105645, 936568, 80, 90, 5);
    for (int i = 0; i < menuTextIds.length; ++i) {
      drawFrame(g, 160, Layout.centerY - 45 + i * 32 + 19, menuIndex == i ? 1733002 : 7105645,
          menuIndex == i ? 12188412 : 1733002, 40, 20, 3);
      GameHud.drawText(g, ResourceLoader.texts[menuTextIds[i]], 180, Layout.centerY - 45 + 29 + i * 32,
          menuIndex == i ? 9265 : 14212532, 3);
    }
  }

  /**
   * Computes (a(L-1)² + b(L-1) + c) / d from growthB row 1, plus the decade bonus in skillTable
   * row 5. With a 2, b 10, c 50, d 1 at level 3 this gives 78. initUnitStats stores the result in
   * column 0.
   */
  private static int growthHp(int id, int level) {
    return (growthB[1][termSquare] * (level - 1) * (level - 1) + growthB[1][termLinear] * (level - 1) + growthB[1][termConstant])
        / growthB[1][termDivisor] + skillTable[5][(level - 1) / 10];
  }

  /**
   * Returns 20 below level 10, then one more per decade, up to 26 from level 60: 35 gives 23.
   */
  private static short levelToIcon(int level) {
    short v = 20;
    if (level >= 10 && level < 20) {
      v = 21;
    } else if (level >= 20 && level < 30) {
      v = 22;
    } else if (level >= 30 && level < 40) {
      v = 23;
    } else if (level >= 40 && level < 50) {
      v = 24;
    } else if (level >= 50 && level < 60) {
      v = 25;
    } else if (level >= 60) {
      v = 26;
    }
    return v;
  }

  /**
   * Mode 0, confirming a command. After a menu pick (battleState -100), the leader goes back to
   * the menu, while a helper moves to targeting according to its table kind. With an item chosen,
   * confirm applies it, uses one, and plays cancelButton over the leader in mode 7, while cancel
   * restores the selection. Otherwise confirm starts the leader's own-side skill.
   */
  private void handleCommandInput() {
    if (battleState == -100) {
      if (GameScreen.isKeyPressed(196640)) {
        if (isAlly(unitFlags[targetIndex])) {
          setMode(1);
          commandMenu.setAnim((byte) 0);
        } else {
          short key = toUnsignedShort(unitFlags[targetIndex]);
          switch (findRecordValue(GameData.highByte(key), GameData.lowByte(key), GameData.unitTable, GameData.slot1Index)) {
            case 2:
            case 3:
              battleState = 0;
              break;
            case 4:
            case 5:
              cursor = 100;
              battleState = 2;
              break;
            default:
              break;
          }
          setMode(2);
        }
      }
    } else if (selectedSkill != -1) {
      if (GameScreen.isKeyPressed(196640)) {
        // The selectedSkill effect is applied through MenuScreen and one is removed from
        // PlayerData.slots.
        MenuScreen.applyItemEffect(selectedSkill, 1);
        PlayerData.removeFromSlots(selectedSkill, 1, PlayerData.slots, 60);
        cancelButton.setPosAnim(actors[0].posX, actors[0].posY, (byte) 0);
        cancelButton.setStopped(true);
        setMode(7);
        selectedSkill = -1;
      } else if (GameScreen.isKeyPressed(262144)) {
        targetIndex = prevTarget;
        cursor = prevCursor;
        selectedSkill = -1;
        setMode(1);
      }
    } else if (GameScreen.isKeyPressed(196640)) {
      if (isAlly(unitFlags[prevTarget])) {
        showActionMenu(true);
      }
      // A skill on the own side ends, as an item does, when cancelButton has played (handleCommand).
      cancelButton.setPosAnim(actors[0].posX, actors[0].posY, (byte) 0);
      cancelButton.setStopped(true);
      setMode(7);
    }
  }

  /**
   * Same form as growthHp, using growthA row 1 plus skillTable row 7; initUnitStats stores the
   * result in column 2.
   */
  private static int growthDef(int id, int level) {
    return (growthA[1][termSquare] * (level - 1) * (level - 1) + growthA[1][termLinear] * (level - 1) + growthA[1][termConstant])
        / growthA[1][termDivisor] + skillTable[7][(level - 1) / 10];
  }

  /**
   * True when the aliveFlag bit is set in flags.
   */
  private static boolean isAlly(int flags) {
    return (aliveFlag & flags) != 0;
  }

  /**
   * MathUtil.sine times 20, shifted right by 9 bits.
   */
  private static int sinScaled(int angle) {
    return MathUtil.sine(angle) * 20 >> 9;
  }

  /**
   * Same form as growthHp, using growthC row 1 plus skillTable row 6; initUnitStats stores the
   * result in column 1.
   */
  private static int growthAtk(int id, int level) {
    return (growthC[1][termSquare] * (level - 1) * (level - 1) + growthC[1][termLinear] * (level - 1) + growthC[1][termConstant])
        / growthC[1][termDivisor] + skillTable[6][(level - 1) / 10];
  }

  /**
   * Scaled the same way as sinScaled, then offset by -20, which moves every ring point by -20 in
   * y.
   */
  private static int cosScaled(int angle) {
    return (MathUtil.cosine(angle) * 20 >> 9) - 20;
  }

  /**
   * Draws the actors in depth order, with the target marker under the actor it shares a position
   * with, then arrows, animations, status, damage numbers and flash bars. Each effect slot's life
   * counts down here, so numbers last 20 frames and popups are switched off once 10 remain. A
   * failing actor draw is caught and printed, so the rest of the frame still draws. Status is
   * hidden during mode 7.
   */
  private void drawBattle(Painter g) {
    for (int i = 0; i < unitCount + enemyCount; ++i) {
      try {
        if (actors[orderIndex[i]].posX == targetMarker.posX && actors[orderIndex[i]].posY == targetMarker.posY) {
          targetMarker.draw(g);
        }
        actors[orderIndex[i]].draw(g);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    for (int i = 0; i < arrowButtons.length; ++i) {
      arrowButtons[i].draw(g);
    }
    for (int i = 0; i < skillAnimations.length; ++i) {
      skillAnimations[i].drawCentered(g);
    }
    if (mode != 7) {
      drawUnitStatuses(g);
    }
    guardAnimation.drawCentered(g);
    guardEffect.draw(g);
    for (int i = 0; i < 15; ++i) {
      if (effectSprites[i].advanceAttackCounter(1)) {
        effectSprites[i].setStopped(false);
      }
      if (effectBoxes[i][0] > 0 && !missFlags[i]) {
        drawDamage(g, i);
        popupSprites[i].draw(g);
        --effectBoxes[i][0];
        if (effectBoxes[i][0] <= 10) {
          popupSprites[i].setStopped(false);
        }
      }
      effectSprites[i].draw(g);
    }
    for (int i = 0; i < unitCount; ++i) {
      if (mode != 7) {
        drawUnitStatus(g, i);
      }
    }
    for (int i = 0; i < floatTexts.length; ++i) {
      if (floatTexts[i][0] > 0) {
        drawBar(g, floatTexts[i][1], floatTexts[i][0]);
        --floatTexts[i][0];
      }
    }
    cancelButton.draw(g);
  }

  /**
   * Starts the battle in mode -1 with the gauges ticking and both the cursor and the acting unit
   * at 0.
   */
  public final void enter() {
    fightEnded = false;
    GameHud.messageActive = false;
    initBattle();
    setMode(-1);
    cursor = 0;
    targetIndex = 0;
  }

  /**
   * Sets the mode and resets the state that mode expects. Mode 3 rebuilds the skill list for the
   * acting unit. Mode 11 (victory) gives back a third of the leader's index-3 maximum, capped: a
   * maximum of 90 and current 50 give 80, while current 70 would give 100 and is capped to 90.
   * Mode 12 shows the defeat message.
   */
  public final void setMode(int mode) {
    this.mode = mode;
    switch (this.mode) {
      case -2:
        menuIndex = 0;
        break;
      case -1:
        selectedAction = -1;
        break;
      case 1:
        selectedAction = -1;
        break;
      case 3:
        skillScroll = 0;
        skillCursor = 0;
        learnedSkillCount = countSkills(targetIndex);
        loadSkill();
        break;
      case 5:
        pendingAction = -1;
        break;
      case 11:
        fightEnded = true;
        repeatCount = -1;
        hitDelay = -1;
        selectedAction = -1;
        PlayerData.currentStats[0][3] += PlayerData.computedStats[0][3] / 3;
        if (PlayerData.currentStats[0][3] > PlayerData.computedStats[0][3]) {
          PlayerData.currentStats[0][3] = PlayerData.computedStats[0][3];
        }
        break;
      case 12:
        retreated = false;
        selectedAction = -1;
        GameHud.showMessage("战斗失败", 14732264);
        break;
      default:
        break;
    }
  }

  /**
   * Restores reward x from savedRewards and previews the number of levels it would give
   * (queueRepeat), counting from the player's current level.
   */
  public final void setLoadedStat(int x, boolean atTemplate) {
    damageQueue[x] = savedRewards[x];
    queueRepeat = (byte) PlayerData.previewLevelGain(x, damageQueue[x]);
    queueCounter = PlayerData.getLevel();
    if (atTemplate) {
      actors[x].setAnim((byte) 0);
    }
  }

  /**
   * With rebuild true, the player side is rebuilt from the table and opponent sprites are reloaded.
   * With false, only the animations and player-side actors are built.
   */
  public final void setupBattle(boolean rebuild) {
    if (rebuild) {
      setupUnits();
      hitTimers = new int[unitCount][12];
      arrowButtons = new Sprite[unitCount - 1];
      for (int i = 0; i < arrowButtons.length; ++i) {
        if (i == 0) {
          arrowButtons[i] = ResourceLoader.loadSprite(257);
        } else {
          arrowButtons[i] = Sprite.copyOf(arrowButtons[0]);
        }
        arrowButtons[i].setStopped(false);
      }
    }
    // skillAnimations holds the leader's animation (uiIds[0]) first, one for each helper, and two
    // more at the end: [unitCount] is the shared item animation (uiIds[1]) and the last is a copy
    // used for fleeing. With 2 helpers: 509, helper 1, helper 2, 520, copy.
    skillAnimations = new SpriteAnimator[unitCount + 2];
    for (int i = 0; i < skillAnimations.length; ++i) {
      if (i == 0) {
        skillAnimations[i] = ResourceLoader.loadSpriteSetById(uiIds[i] + "", uiIds[i]);
      } else if (i >= skillAnimations.length - 2) {
        if (i == skillAnimations.length - 1) {
          skillAnimations[i] = SpriteAnimator.copy(skillAnimations[i - 1]);
        } else {
          skillAnimations[i] = ResourceLoader.loadSpriteSetById(uiIds[i - skillAnimations.length + 3] + "",
              uiIds[i - skillAnimations.length + 3]);
        }
      } else if (i != 1) {
        for (int j = 0; j < i - 1; ++j) {
          // units sharing an effect id reuse the already loaded animation
          if (enemyPositions[i - 1 << 1] == enemyPositions[j << 1]) {
            skillAnimations[i] = SpriteAnimator.copy(skillAnimations[j + 1]);
            break;
          }
          skillAnimations[i] = ResourceLoader.loadSpriteSetById(enemyPositions[i - 1 << 1] + "", enemyPositions[(i - 1 << 1) + 1]);
        }
      } else {
        skillAnimations[i] = ResourceLoader.loadSpriteSetById(enemyPositions[i - 1 << 1] + "", enemyPositions[(i - 1 << 1) + 1]);
      }
      skillAnimations[i].setRunning(false);
    }
    actors = new Sprite[unitCount + enemyCount];
    orderIndex = new byte[unitCount + enemyCount];
    fightState = new int[unitCount << 2];
    gaugeStep = new int[unitCount];
    unitCosts = new int[unitCount];
    for (int i = 0; i < fightState.length; ++i) {
      fightState[i] = -1;
    }
    for (byte i = 0; i < unitCount; ++i) {
      if (isAlly(unitFlags[i])) {
        // The leader starts at a random point up to half its fill rate, against a fixed maximum of
        // 4800.
        fightState[i << 2] = MathUtil.randomInRange(0, PlayerData.computedStats[0][5] / 2);
        fightState[(i << 2) + 1] = 4800;
        gaugeStep[i] = PlayerData.computedStats[i][5];
        unitCosts[i] = 0;
        actors[i] = ResourceLoader.loadSprite(202);
      } else {
        loadUnitSlot(i, GameData.unitTable, unitFlags, fightState, gaugeStep, unitCosts, true);
      }
      // Helpers start within 15 pixels of the leader's y, the same clamp updateMoves uses; the
      // leader, at index 0, is always placed first.
      int y = originY + heroPos[i][1];
      if (i != 0) {
        if (y > actors[0].posY + 10) {
          y = actors[0].posY + 10 + 5;
        }
        if (y < actors[0].posY - 10) {
          y = actors[0].posY - 10 - 5;
        }
      }
      actors[i].setPosAnim(originX + heroPos[i][0], y, (byte) 0);
      actors[i].setStopped(true);
      orderIndex[i] = i;
    }
    if (rebuild) {
      // Rebuilding reloads every opponent sprite; an opponent whose column 2 is 0 or less gets
      // setStopped(false).
      for (int i = 0; i < enemyCount; ++i) {
        if (GameScreen.useAltData) {
          actors[unitCount + i] = ResourceLoader.loadSprite(heroData[toUnsignedShort(unitKinds[i])][9]);
        } else {
          actors[unitCount + i] = ResourceLoader.loadSprite(monsterData[toUnsignedShort(unitKinds[i])][9]);
        }
        actors[unitCount + i].setPosAnim(originX + enemyPos[i][0], originY + enemyPos[i][1], (byte) 0);
        if (unitStats[i][2] > 0) {
          actors[unitCount + i].setStopped(true);
        } else {
          actors[unitCount + i].setStopped(false);
        }
        orderIndex[unitCount + i] = (byte) (unitCount + i);
      }
      sortByY(-1);
    }
  }

  /**
   * Adds five of item 407 and restores what a lost fight changed: damageQueue[0], the leader's
   * indices 2 and 3 at their maximum, and the retry flag.
   */
  public final void releaseBattleMenu() {
    GameScreen.addItem(407, 5, true);
    retreated = false;
    resetCooldown(prevCursor, false);
    damageQueue[0] = savedRewards[0];
    PlayerData.currentStats[0][2] = PlayerData.computedStats[0][2];
    PlayerData.currentStats[0][3] = PlayerData.computedStats[0][3];
    actors[0].setAnim((byte) 0);
  }

  /**
   * Starts the flee animation (the last entry of skillAnimations) beside the leader; finishVictory
   * in mode 13 waits for it to end.
   */
  public final void startUnitFlee() {
    skillAnimations[skillAnimations.length - 1].setRunning(true);
    skillAnimations[skillAnimations.length - 1].setPosAnim(actors[0].posX - 50, actors[0].posY - 20, (byte) 0);
    actors[0].setAnim((byte) 1);
    setMode(13);
  }

  /**
   * One frame of logic, skipped while a message shows. animTick runs from 0 to 15 and subTick goes
   * 1, 2, 0, and both advance before the mode handler runs.
   */
  public final void update() {
    if (!GameHud.messageActive) {
      ++animTick;
      if (guardAnimation.tickEvery(1)) {
        guardAnimation.setRunning(false);
      }
      if (guardEffect.advanceAttackCounter(1)) {
        guardEffect.setStopped(false);
      }
      if (animTick > 15) {
        animTick = 0;
      }
      ++subTick;
      if (subTick % 3 == 0) {
        subTick = 0;
      }
      updateMoves();
      switch (mode) {
        case -2:
          handleSummonMenu();
          break;
        case -1:
          handlePlayerTurn();
          if (subTick == 1) {
            sortByY(-1);
          }
          break;
        case 0:
          handleCommandInput();
          break;
        case 1:
          handleMenuInput();
          break;
        case 2:
          handleTargetInput();
          break;
        case 3:
          handleSkillInput();
          break;
        case 5:
          if (pendingAction != -1) {
            resetCooldown(prevTarget, true);
            setLoadedStat(pendingAction, true);
            pendingAction = -1;
            break;
          }
          setMode(1);
          break;
        case 6:
          setMode(1);
          break;
        case 7:
          handleTurn();
          break;
        case 10:
          // Alt-data battles cannot be escaped. Otherwise a roll above 50 escapes to screen 14,
          // and a failed attempt ends the turn.
          if (GameScreen.useAltData) {
            GameHud.showMessage("无法逃跑", 14732264);
            setMode(0);
            break;
          }
          if (MathUtil.randomInRange(0, 100) > 50) {
            GameHud.showMessage("成功逃跑", 14732264);
            GameScreen.setNextScreen(14);
            break;
          }
          GameHud.showMessage("逃跑失败", 14732264);
          resetCooldown(prevTarget, true);
          break;
        case 11:
          advanceDialog();
          break;
        case 12:
          handleResult();
          break;
        case 13:
          finishVictory();
          break;
        case 14:
          handleDialog();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Draws in this order: background, actors and effects, the overlay for the current mode, the
   * HUD, a pointer under the acting unit's slot while choosing, and finally the status panel.
   */
  public final void paint(Painter g) {
    GameHud.fillScreen(g, 4469075);
    g.drawImage(background, 0, 0, 0);
    drawBattle(g);
    switch (mode) {
      case -2:
        drawMenuButtons(g);
        break;
      case 0:
        drawTargets(g, true, false);
        break;
      case 1:
        commandFrame.draw(g);
        commandMenu.draw(g);
        break;
      case 2:
        drawTargets(g, false, true);
        break;
      case 3:
        drawSkillMenu(g, targetIndex);
        break;
      case 11:
        drawResult(g);
        break;
      case 13:
        if (flashing) {
          if (flashTick % 2 == 0) {
            GameHud.fillScreen(g, 11272192);
          } else {
            GameHud.fillScreen(g, 16777215);
          }
          ++flashTick;
          if (flashTick > 8) {
            flashing = false;
          }
        }
        break;
      default:
        break;
    }
    drawHud(g);
    if (mode == 2 || mode == -2 || mode == 3 || mode == 1) {
      // The pointer sits under helper slot targetIndex - 1, or left of the slot row for the
      // leader.
      if (!isAlly(unitFlags[targetIndex])) {
        GameHud.drawImageRegion(g, uiImage, 44, 35, 7, 14, 17, panelX + (GameData.tileSize + 7) * (targetIndex - 1) + 21, panelY + 20);
      } else {
        GameHud.drawImageRegion(g, uiImage, 44, 35, 7, 14, 17, panelX - 34, panelY + 20);
      }
    }
    drawBackgroundPanel(g);
    GameHud.drawBackdrop(g, true, true);
  }

  /**
   * Clears the slots of helpers that fell, drops the sprite and image references and runs the
   * garbage collector, then reloads GameHud.uiImage and extraImages[3].
   */
  public final void release() {
    int k = 0;
    for (int i = 1; i < unitCount; ++i) {
      if (GameData.unitTable[groupIndex[i - 1]][GameData.healthIndex] <= 0) {
        GameData.clearSlot(groupIndex[i - 1]);
      }
    }
    for (int i = 0; i < unitCount + enemyCount; ++i) {
      actors[i] = null;
    }
    commandMenu = null;
    for (int i = 0; i < skillAnimations.length; ++i) {
      skillAnimations[i] = null;
    }
    pendingCommand = -1;
    selectedSkill = -1;
    background = null;
    targetMarker = null;
    for (; k < arrowButtons.length; ++k) {
      arrowButtons[k] = null;
    }
    gaugeImage = null;
    System.gc();
    GameHud.uiImage = ResourceLoader.loadImage("/h/bg");
    ResourceLoader.extraImages[3] = ResourceLoader.loadImage("/u/n3");
  }
}

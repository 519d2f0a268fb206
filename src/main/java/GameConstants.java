/**
 * Collects shared constants: byte and int codes for actions, game states, layers, directions and
 * items, game limits and screen size, and string tables for menus, help and story text. In the
 * code shown, SpriteLibrary reads FRAME_IDS with SPRITE_NAMES to turn a sprite type id into the
 * base name of its .anj file. It also reads ACTION_NAMES to turn action names read from those
 * files into numbers.
 */
public final class GameConstants {

    public static final byte KEY_NONE = -1;
    public static final byte ACTION_IDLE = 0;
    public static final byte ACTION_WALK = 1;
    public static final byte ACTION_TURN = 0x3;
    public static final byte ACTION_FALL = 0x4;
    public static final byte ACTION_HIT = 0x5;
    public static final byte ACTION_DIE = 0x6;
     public static final byte ACTION_CROUCH = 0x7;
     public static final byte ACTION_SHOOT = 0x8;

    public static final byte STATE_MENU = 0x28;
    public static final byte STATE_PLAY = 0x29;
    public static final byte STATE_PAUSE = 0x2a;
    public static final byte STATE_OVER = 0x2b;
    public static final byte STATE_SCORE = 0x2c;
    public static final byte STATE_HELP = 0x2d;
    public static final int LAYER_BACK = 0X02;
    public static final int LAYER_MID = 0X04;
    public static final int LAYER_FRONT = 0X06;
    public static final int LAYER_TOP = 0X08;


    public static final int MAX_HEALTH = 10;

    public static final int MIN_LEVEL = 0x3;
    public static final int MAX_LEVEL = 0x5;

    public static final int LIMIT_ITEMS = 7;
    public static final int LIMIT_ENEMIES = 0x0c;



    public static final int INDEX_FIRST = 0x0;

    public static final byte DIR_NONE = 0x0;
    public static final byte DIR_RIGHT = 0x1;
    public static final byte DIR_UP = 0x2;

    public static final String[] LOGO_IMAGES = {
        "Logo2", "Logo1"
    };

    public static final String TITLE_TEXT = "Title";
    public static final String UI_GROUP = "UI";
    public static final String MENU_NAME = "menu";

    /**
     * Parallel to SPRITE_NAMES: an id pairs with the name at the same position, so both arrays
     * must keep the same length and order. For example, id 20 sits at position 5, which gives "a"
     * and so the file "a.anj".
     */
    public static final short[] FRAME_IDS = new short[]{
        0, 1, 2, 3, 4, 20, 22, 23, 24, 30, 40, 50, 51, 52, 60, 61, 63, 70, 72, 73, 80, 81, 82
    };

    public static final String[] SPRITE_NAMES = new String[]{
        "hero", "worm", "beetle", "bee", "gras",
        "a", "c", "d", "e", "h",
        "f", "g", "t",
        "s", "j", "k",
        "m", "r",
        "q", "o", "i",
        "u", "v"
    };

    /**
     * A name's position in this table is the action type number that SpriteLibrary stores and
     * searches for, so "jump" is 3. Reordering the table changes those numbers, and an unknown
     * name read from a file is stored as 0, the same as "none".
     */
    public static final String[] ACTION_NAMES = new String[]{
        "none","move","shot","jump","moveback"
    };

    public static final byte ITEM_NONE  = 0x0;
    public static final byte ITEM_ONE   = 0x1;
    public static final byte ITEM_TWO   = 0x2;
    public static final byte ITEM_THREE = 0x3;
    public static final byte ITEM_FOUR  = 0x4;

    public static final int ANIM_DELAY = 20;
    public static final int FRAME_DELAY = 20;
    public static final int COLUMN_COUNT = 4;

    // Menu strings
    public static final String[] QUIT_PROMPT = {"Выйти из игры?", ""};
    public static final String THANKS_TEXT = "Спасибо!";

    public static final String[] HELP_TEXT = {
        "Вступление","Вступление",
        "Управление","Управление",
        "Справка","Справка"
    };

    // Intro, controls and credits text (Russian)
    public static final String[] STORY_TEXT = {
        "Миллер из","отряда спецназа","должен срочно","доставить важную","секретную","информацию в",
        "штаб союзников.", "Ему придется","вести бои с","немцами, чтобы","попасть в штаб.","","","","Левая софт","клавиша/Меню",
        "Правая софт","клавиша/Назад", "*/Прыжок", "0/Супер силы","","7/Непрерывный","обстрел",
        "Вверх/2", "Вниз/8", "Налево/4","Направо/6","","Высадка в","Нормандии", "V 1.0","(C) 2006 NORTHWIND GAMES",
        "Все права", "защищены","","Издатель","Bluebird Publishing", "www.publisher.example","","","",""
    };

    public static final String[] LEVEL_FILES = {
        "lv1","lv2","lv3"
    };


    /**
     * 0xb0 and 0xd0 are 176 and 208 in decimal.
     */
    public static final int SCREEN_WIDTH = 0xb0;
    public static final int SCREEN_HEIGHT = 0xd0;
    public static final int START_LIVES = 0x2;
    public static final int START_LEVEL = 0x1;
    /**
     * 0x64 is 100; as a byte this constant can hold at most 127.
     */
    public static final byte BASE_SCORE = 0x64;
    public static final byte BONUS_STEP = 0x5;
         public static final int MIN_PLAYERS = 0x1;
}

/**
 * This class contains the hard-coded display strings for the game.
 */
public class GameStrings {

    //<editor-fold defaultstate="collapsed" desc="UI Labels">
    public static String[] uiLabels = new String[]{
        "创建角色", "角色管理", "使用帮助", "关　　于", "离开", "选择角色",
        "按左右键选择", "继续", "返回", "开始", "选择职业", "性别：",
        "分配属性", "剩余属性点数：", "按左右键增减", "选择技能", "剩余技能点数：", "选择专长",
        "剩余专长点数：", "人物概况", "姓名：", "种族：", "国家：", "职业：", "属性：",
        "技能：", "专长：", "人物创造成功，请下载使用游戏客户端进入游戏.欢迎用电脑或手机访问海神官网 game.example",
        "开始", "帮助", "退出", "等级：", "删除", "是否删除角色", "是", "否",
        "该客户端只用于玩家创建管理角色之用，若要体验游戏，请下载游戏客户端。感谢使用，祝游戏愉快! 官网 game.example",
        "开发运营：示例公司电脑网站：game.example 手机网站：game.example 版本号：v1.0.2",
        "选择服务器", "连接服务器超时，请您重新登陆.", "对不起，您最多只能拥有10个人物！"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Nationalities">
    public static String[] nationalities = new String[]{"中国人", "马来人", "印度人", "阿拉伯人", "非洲土著", "维京人", "维京人", "南欧人",
        "南欧人", "美洲土著"};
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Countries">
    public static String[] countries = new String[]{
        "中国", "苏丹", "印度", "奥斯曼", "斯瓦希里", "英国", "挪威", "西班牙", "葡萄牙",
        "玛雅", "加勒比海盗", "北非海盗", "倭寇", "维京海盗", "马六甲海盗", "红海海盗"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Genders">
    public static String[] genders = new String[]{"男", "女"};
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Professions">
    public static String[] professions = new String[]{"炼金师", "商人", "战士", "野蛮人"};
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Profession Descriptions">
    public static String[] professionDescriptions = new String[]{
        "为了寻找和制造魔法物品，学习各种知识，到世界各地寻找宝物和原料。",
        "依靠高超的交涉能力和坚韧不拨，通过贸易而获利。",
        "战斗力超过常人，非常擅长各式武器的战斗者。",
        "使用愤怒与直觉击倒对手的猛者。"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Attribute Names">
    public static String[] attributeNames = new String[]{
        "力量", "敏捷", "体质", "智力", "感知", "魅力"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Skill Names">
    public static String[] skillNames = new String[]{
        "炼金术", "鉴定术", "唬骗术", "造船术", "交涉术", "机关术", "脱逃术", "信息术",
        "医疗术", "威吓术", "考古学", "植物学", "动物学", "宝物学", "潜行术", "搜索术",
        "观察术", "侦察术", "驱魔术"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Skills Descriptions">
    public static String[] skillDescriptions = new String[]{
        "炼金师用魔法石和装备合成魔法物品",
        "可辨识武器、防具、道具的实际价值",
        "在战斗中唬骗成功，后续两个回合敌人会失去行动能力",
        "在船厂打工的能力",
        "本技能让你在任何交易场所讨价还价",
        "若搜索过程中发现陷阱，则可使用本技能解除陷阱",
        "本技能可使玩家从进行的战斗直接脱离",
        "在酒馆中搜集信息的能力",
        "疗伤或治病",
        "在战斗中使用威吓技能",
        "鉴别古迹发现物需要用到考古知识",
        "鉴别植物发现物需要用到植物知识",
        "鉴别动物发现物需要用到动物知识",
        "鉴别宝藏发现物需要用到宝物知识",
        "使用潜行技能，不被其他玩家发现",
        "可在海边陆地寻找各类发现物及其陷阱和宝石",
        "本技能可察觉对方是否在欺骗你",
        "可搜寻在同一海域而处于潜行状态的舰船",
        "在与怪物战斗中使用驱魔术"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Perk Names">
    public static String[] perkNames = {
        "初级驾驶术", "中级驾驶术", "高级驾驶术",
        "闪避", "灵活移动", "攻守兼顾", "近程射击",
        "远程射击", "先发制人", "快速射击", "移动射击", "强攻", "撞击",
        "调制药水", "制造魔法武器", "制造魔法船", "制造魔法装备",
        "擅长长炮", "专精长炮", "长炮重击", "专攻长炮",
        "擅长加农炮", "专精加农炮", "加农炮重击", "专攻加农炮",
        "擅长臼炮", "专精臼炮", "臼炮重击", "专攻臼炮",
        "初级瑜珈术", "中级瑜珈术", "高级瑜珈术", "超级瑜伽术"
    };
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Perk Descriptions">
    public static String[] perkDescriptions = new String[]{
        "擅长驾驶小型船", "擅长驾驶中型船", "擅长驾驶大型船",
        "擅于闪避攻击", "你擅于在战斗中灵活移动", "在战斗中可以兼顾防御与攻击",
        "可以用火炮精确地射击射程内的目标", "使用火炮射程增加", "在战斗中抢先开火",
        "每轮射击次数增加一次", "可先移动后攻击也可先攻击后移动",
        "在近战中可以发挥异常强大的攻击", "用船头撞击敌人的船身",
        "配置魔法药水", "用宝石为精制品武器增加魔法效果",
        "用宝石为精制品舰船增加魔法效果",
        "用宝石为普通装备增加魔法效果",
        "擅长使用长炮", "精通长炮使用技巧", "充分发挥长炮的威力",
        "将长炮发挥出异乎寻常的威力",
        "擅长使用加农炮", "精通加农炮使用技巧", "充分发挥加农炮的威力",
        "将加农炮发挥出异乎寻常的威力",
        "擅长使用臼炮", "精通臼炮使用技巧", "充分发挥臼炮的威力",
        "将臼炮发挥出异乎寻常的威力",
        "降低食物消耗5%", "降低食物消耗10%",
        "降低食物消耗20%", "降低食物消耗35%"
    };
    // </editor-fold>
}

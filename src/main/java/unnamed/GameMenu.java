/*
 * Draws and runs the game's popup interface on a 240x320 screen: a sliding soft-key bar, animated
 * framed panels for the settings and help menus, timed message boxes and numbers made of digit
 * images. It also holds the game's data tables for buildings, goods, staff, campaigns and
 * research, and the money and date values. Each draw method is meant to be called once per frame
 * and advances its own animation field (barOffset, panelHeight, scrollWidth, messageTimer), so
 * visual state only changes as frames are drawn. Key handlers set isClosing, isOpen, the cursors
 * and hasMessage, which the next draw calls read. Images load lazily on first draw, and drawPanel
 * drops the frame images once a panel has finished closing.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu
{
  int baseFund = 1000;
  /**
   * Set by the key handlers to start shrinking a panel; drawPanel then counts panelHeight down by
   * 16 per frame.
   */
  boolean isClosing;
  /**
   * Set by drawPanel when it finishes either growing or shrinking. With isClosing false it means
   * the panel is full size and its contents may be drawn; together with isClosing it means the
   * close has finished.
   */
  boolean isOpen;
  /**
   * Current height of the panel's filled area, changed by 16 on each drawPanel call.
   */
  int panelHeight;
  /**
   * Vertical centre of every panel and message box; 160 is half of the 320-pixel screen height.
   */
  int panelY = 160;
  /**
   * 1 makes drawSoftKeyBar raise the bar, 0 makes it lower the bar.
   */
  private int slideState = 0;
  /**
   * Pixels the soft-key bar is currently raised, kept between 0 and 18.
   */
  private int barOffset;
  private int selectedRight;
  private int selectedLeft;
  private Image buttonImages[];
  private Image[] menuImages;
  /**
   * Three glyph styles of 13 images each, loaded on first use; indexes 0 to 9 hold the digits.
   */
  private Image[] numberImages[];
  Image []frameImages;

  /**
   * 设置软键栏状态及左右按钮图片
   * 传true收起软键栏，传false弹出软键栏
   */
  public final void setSoftKeys(boolean isOpen, int selectedLeft, int selectedRight)
  {
    //收起软键栏
    if (isOpen)
    {
      slideState = 0;
    }
    // 弹出软键栏
    else
    {
      slideState = 1;
    }
    // Both values index buttonImages; a negative value hides that side's button, because
    // drawSoftKeyBar only draws indexes of 0 or more.
    this.selectedLeft = selectedLeft;
    this.selectedRight = selectedRight;
  }
  
  int ticksPerHour = 20;
  
  /**
   * Draws num left-aligned from x in glyph style type (0 to 2). A negative num is not drawn with a
   * minus sign: it selects the single glyph at index -num, which is the only way glyphs 10 to 12
   * are reached; drawLabeledValue passes -12 this way.
   */
  public final void drawNumber(Graphics g, int x, int y, int num, int type)
  {
    if (numberImages == null)
      loadNumberImages();
    if (num < 0)
    {
      g.drawImage(numberImages[type][Math.abs(num)], x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // For 305 the string is "305", so glyphs 3, 0 and 5 land at x, x+5 and x+10.
    String tmp = num + ""; //转换为字符
    for (int i = 0; i < tmp.length(); i++)
    {
      // Each character is one decimal digit, drawn left to right with a fixed 5-pixel advance.
      g.drawImage(numberImages[type][Integer.parseInt(tmp.substring(i, i + 1))], x, y, Graphics.TOP | Graphics.LEFT);
      x += 5;
    }
  }
  
  /**
   * 屏幕底部的软键栏
   */
  public final void drawSoftKeyBar(Graphics g)
  {
    int left = selectedLeft;
    int right = selectedRight;
    // The bar's bottom edge sits at 338 - barOffset: at offset 0 it is 18 pixels below the
    // 320-pixel screen, and at 18 it rests exactly on the screen's bottom edge.
    int y = 338 - barOffset;
    if (left >= 0)
    {
      // The same frame image is drawn anchored left at 0 and right at 240, and each button label
      // is centred on it at x 20 or 220.
      g.drawImage(menuImages[0], 0, y, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(buttonImages[left], 20, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
    // Restores the full-screen clip before and after each button so the bar is never cut off by an
    // earlier clip.
    g.setClip(0, 0, 240, 320);
    if (right >= 0)
    {
      g.drawImage(menuImages[0], 240, y, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawImage(buttonImages[right], 220, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
    g.setClip(0, 0, 240, 320);
    
    //设置bar
    if (slideState == 1)
    {
      // Each call moves the bar 3 pixels, so a full slide from 0 to 18 takes six frames; the clamp
      // keeps the offset inside 0 to 18.
      if (barOffset < 18)
      {
        barOffset += 3;
        if (barOffset > 18)
        {
          barOffset = 18;
    }
  }
      }
    else
    {
       // With slideState 0 the bar drops by 3 per frame until it is hidden again at offset 0.
       if (barOffset > 0)
       {
          barOffset -= 3;
          if (barOffset < 0)
          {
            barOffset = 0;
          }
       }
    }
  }
  
  int population = 10; //默认人口
  int maxPopulation = 99;
  /**
   * 建筑物名称及介绍
   */
  String [] buildingNames =
  {
    "住宅楼", "公寓", "跃层复式", "花园洋房", "超级市场", "购物广场", "中心医院", "美食城", "汽车4S店", "规划设计院", "科研中心", "培训学院"
  };
  /**
   * Twelve entries in the same order as buildingNames, one per building type.
   */
  String [] buildingDescriptions = 
      {"普通单元式住宅楼，户型相对较小，造价经济合理。是社区内的基础设施。",
      "相对更高级的住宅楼，拥有独立的大空间，完善的配套设施。可以增加最大人口上限。",
      "拥有立体式的居住空间，布局紧凑，功能明确，有很好的采光性。可以增加最大人口上限。",
      "带有花园平台的高级住宅，装修豪华并富有变化，绝对舒适的居住环境。可以增加最大人口上限。",
      "以顾客自选方式经营的大型综合性零售商场，主要经营生活日用品和副食产品。通过商品的买卖提高收益。",
      "由多种商铺组合在一起以零售业为主体的商业设施。比超级市场可更高的获得经济收益。",
      "以向人提供医疗护理服务为主要目的的大型医疗机构，有完善的医疗设备和医护人员。可销售各种药品。",
      "集合多种口味美食给宾客提供饮食，及综合服务的大型设施。可通过售卖各种食品增加收益。",
      "以售卖汽车为主要盈利方式的一种消费设施。贩卖更高级的汽车可提高收入。",
      "为城市建设服务、以城市规划、市政工程、勘测、工程设计与咨询为主体的综合性单位设施。在这里可以研究开发各种建筑图纸，从而可以建造各种建筑物。",
      "从事自然科学、人文科学和社会科学等各个领域的基础研究和应用研究的大型设施。在这里可以研究和升级各种商品和技术用来提高经济效益。",
      "从事各行各业的在职人员培训的中心机构。这里可以研究升级设施中的各种人员和人事制度。使工作更有效率。"
      };
  /*..................................各建筑物开关和等级...................................*/
  int buildingTypeCount = 12; //最大建筑物类型数
  /**
   * One entry per building type, index-aligned with buildingNames, buildingDescriptions and
   * buildingCosts.
   */
  int []buildingLevels = 
    {
      0,2,1,1,2,2,1,1,2,2,1,0
    }; //各建筑物状态,0为可建造，1为未开启，2为已建造
  int []buildingCosts =
    {
      1000, 4000, 8500, 15000, 1200, 2500, 5000, 8000, 11000, 1800, 2500, 3000
    }; //对应建筑物消耗
  int tierCount = 4; //等级种类数
  
  /*..........................各奖励数据........................*/
  int[] salesRates = 
    {
      0, 0, 0, 0, 0
    };
  /*.........................迷你菜单设定......................*/
  int shelfCount = 1; //默认可选项数
  int maxPurchase = 100;
  /*.........................各商铺货架商品&库存..................................*/
  int [][] shelfProducts = 
    {
      { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }
    }; //货架商品
  /**
   * Five shops with three shelves each, the same shape as shelfProducts.
   */
  int[][] shelfStock = 
    {
      { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }
    }; //货架库存
  int[] productCounts = 
    {
      1, 1, 1, 1, 1
    };
  int costPercent = 100;
  /*......................各商品成本&售价.............................*/
  int[][] productCosts = 
    {
      { 20, 35, 50, 65, 80 }, { 70, 90, 110, 130, 150 }, { 140, 165, 190, 220, 250 },
      { 230, 250, 275, 300, 330 }, { 300, 350, 400, 450, 500 }
    };
  int pricePercent = 100;
  /**
   * Five shops by five goods, aligned with productCosts and productNames; in most entries the
   * price is 120% of the cost, for example 20 to 24 and 35 to 42.
   */
  int[][] productPrices = 
    {
      { 24, 42, 60, 78, 96 }, { 84, 108, 132, 156, 180 }, { 168, 189, 228, 264, 300 },
      { 276, 300, 320, 360, 396 }, { 360, 420, 480, 540, 600 }
    };
  /*..........................商品类别数据................................*/
  String [][] productNames =
      {
      { "日化用品", "绿色蔬果", "鲜活海鲜", "文体用品", "名贵烟酒" }, { "精品鞋帽", "炫彩服饰", "照相器材", "家用电器", "黄金首饰" },
      { "日常药品", "医疗针剂", "中成药品", "复方药剂", "生物医学药品" },{ "各色小吃", "中式菜品", "西式餐点", "铁板烧烤", "滋补药膳" },
      { "汽车装潢", "汽车配件", "家庭轿车", "越野一族", "炫酷跑车" }
      };
  /**
   * Same five-by-five layout as productNames, one description per good.
   */
  String [][] productDescriptions =
      {
      {
        "人们平日常用的科技化学制品包括洗发水，沐浴露，护肤，护发，清洁等等。", "无污染的安全、优质、营养类蔬菜瓜果。", "可供食用的供新鲜的海生动物，包括虾蟹，扇贝等多种产品。", "面向体育和日常生活办公的用品，包括球类，文具，球拍等商品。", "各种高级的香烟和酒水。"
      },{
        "各式各样的休闲鞋，皮鞋和格式帽子。", "各种男女服饰，颜色多样。", "包括各种品牌相机和陪套用具。", "在家庭及类似场所中使用的各种电气和电子器具。", "指以黄金为主要原料制作的各式各样的首饰。"
      },{
        "一般普通病例使用的常规药品。", "供皮下、肌肉、静脉注射使用的医疗药品。更有效治疗病症。", "以中草药为原料，经制剂加工的各种药品。", "以两种或两种以上的药物混合制剂，副作用更小。", "通过现代医学技术制成的药品，能更好的针对病理治疗。"
      },{
        "天南地北的各色小吃，风味独特。", "中国风味的餐食菜肴。包含有粤菜、川菜、鲁菜、淮扬菜、浙菜、闽菜、湘菜、徽菜“八大菜系”。", "西方各国特色餐饮，包括奶酪，鱼子酱，沙拉等食品。", "十五、六世纪时西班牙所发明的一种特殊的烹饪手法做成的食物。", "将传统的饮食和中医食疗文化相结合制作而成的具有一定色、香、味、形的美味食品。"
      },{
        "提高汽车表面和内室的美观性，舒适性的附属物品。", "专供服务于各式汽车的零件。", "一般家用的四座小型轿车。", "四轮驱动系统的越野型汽车。", "追求最大速度的高级轿车，有很好的稳定性。"
      }
      };

  /**
   * Five shops by three staff tiers, the same shape as staffPrices, staffDurations, staffNames,
   * staffDescriptions and staffBonuses.
   */
  int [][] staffTimers =
      {
      { 0, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 }
      }; //0为已开启，1为未开启
  int staffPricePercent = 100;
  /**
   * Within each shop the three tier prices are one, two and three times the first, e.g. 240, 480
   * and 720.
   */
  int[][] staffPrices =
      {
      { 240, 480, 720 }, { 500, 1000, 1500 }, { 1000, 2000, 3000 }, { 1600, 3200, 4800 }, { 2200, 4400, 6600 }
      };

  int staffTimePercent = 100;
  int[][] staffDurations =
      {
      { 150, 200, 250 }, { 150, 200, 250 }, { 150, 200, 250 }, { 150, 200, 250 }, { 150, 200, 250 }
      };
  /*..........................各岗位员工数据..............................*/
  String [][] staffNames =
      {
      { "售货员", "促销员", "专业导购员" }, { "售货员", "促销员", "专业导购员" }, { "诊疗师", "专科医师", "医学院博士" },
       { "厨师", "烹调师", "特级厨神" }, { "销售员", "销售经理", "汽车顾问" }
      };
  String [][] staffDescriptions =
      {
      { "在商场中的普通销售人员，提高商场的销售额", "商场中的职业销售人员，能更好服务于顾客。", "经过专业培训的销售人员，用优质的服务来打动顾客的心，并服务与顾客。" },
      { "在商场中的普通销售人员，提高商场的销售额", "商场中的职业销售人员，能更好服务于顾客。", "经过专业培训的销售人员，用优质的服务来打动顾客的心，并服务与顾客。" },
      { "医院中负责医疗患者的一般医务工作者。", "医院中负责专项疾病治疗的医务工作者。", "医院中承担承担一定的科研与教学任务的医务工作者。"},
      { "美食城中专门负责烹饪食物的工作者，能提高美食城的收益。", "精通南北各色菜肴，善于烹饪。是厨房中的领导者。", "拥有着梦幻般的烹饪技巧，精通中外各种饮食。拥有他你的生意将会蒸蒸日上。" }, 
      { "4S店中专门负责向客户介绍各种汽车的销售人员。", "4S店中专门负责销售和售后服务的负责人，能更好的提高工作效率。", "4S店中针对各种客户的需求而制定销售策略的专业销售人员。" }
      };
  int [][] staffBonuses =
      {
      { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3 }
      };
  int [][] campaigns =
      {
      { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }, { -1, 0 }
      };
  /*.................................宣传活动费用&时间...............................*/
  int [] campaignCosts =
      {
      480, 1440, 1000, 3000, 2000, 6000, 3200, 9600, 4400, 13200
      };
  /**
   * Ten campaigns, index-aligned with campaignCosts, campaignLocked, campaignBonuses and
   * campaignDescriptions. Durations alternate 300 and 500, and each odd-indexed cost is three
   * times the one before it, e.g. 480 and 1440.
   */
  int [] campaignDurations =
      {
      300, 500, 300, 500, 300, 500, 300, 500, 300, 500
      };
  int campaignTimePercent = 100;
  int [] campaignLocked =
      {
      0, 0, 1, 1, 1, 0, 0, 1, 1, 0
      }; //0为已开启，1为未开启
  /*................................广告数据.....................................*/
  int [][] campaignBonuses =
      {
      { 2, 1, 1, 1, 1 }, { 1, 2, 1, 1, 1 }, { 1, 2, 1, 1, 1 }, { 1, 1, 1, 2, 1 }, { 2, 1, 1, 1, 1 },
       { 1, 1, 2, 1, 1 }, { 1, 1, 1, 2, 1 }, { 1, 1, 2, 1, 1 }, { 1, 1, 1, 1, 2 }, { 1, 1, 1, 1, 2 }
      };
  String [] campaignDescriptions =
      {
      "利用派发传单的方式进行宣传的活动。", "能让不相识的消费者共同享受物美价廉的服务。", "通过电视媒体进行广告宣传。",
       "通过聚集各式菜点的厨艺比拼，来推广美食文化。提高企业知名度和人气。",
       "面向会员的参加特定的活动，所积累的消费点数进行兑换，可更好的提高销售额。", "免费向患者进行医疗诊断，能提高医院的知名度。",
       "通过电台广播进行宣传活动。", "通过互联网进行宣传的活动。", "汇集各式名车进行的展出活动，能吸引更多的顾客前来观赏。",
       "顾客在经销商指定人员的陪同下，沿着指定的路线驾驶指定的车辆，从而了解这款汽车的行驶性能和操控性能。"
      };
  int researchTimePercent = 100;
  /*..................................科研..................................*/
  int [] planResearch =
      {
      0, 0, 0, 0, 0, 0, 0, 0, 0
      }; //0为未研发，1为已研发
  /**
   * Nine research plans, aligned with planResearch, planDurations and planDescriptions.
   */
  int [] planCosts =
      {
      1200, 1600, 2000, 2400, 1000, 1500, 2500, 3500, 5000
      };
  int [] planDurations =
      {
      160, 320, 240, 320, 160, 160, 160, 320, 240
      };
  String [] planDescriptions =
      {
      "研发购物广场~可以建造购物广场！", "研发中心医院~可以建造中心医院！", "研发美食城~可以建造美食城！", "研发汽车4S店~可以建造汽车4S店！",
       "研发科研中心~可以建造科研中心！", "研发培训学院~可以建造培训学院！", "研发公寓~可以建造公寓！", "研发跃层复式~可以建造跃层复式！",
       "研发花园洋房~可以建造花园洋房！"
      };
  /**
   * Rows of 5, 5 and 6 entries, matching the row lengths of scienceCosts, scienceDurations and
   * scienceDescriptions.
   */
  int [][] scienceResearch =
      {
      { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }
      }; //三种等级标识
  int [][] scienceCosts =
      {
      { 800, 1500, 2000, 2500, 3500 }, { 800, 1200, 1500, 1700, 2000 }, { 2500, 5000, 8000, 3500, 4000, 7000 }
      };
  int [][] scienceDurations =
      {
      { 120, 120, 120, 120, 120 }, { 150, 150, 150, 150, 150 }, { 180, 180, 180, 180, 180, 180 }
      };
  String[][] scienceDescriptions =
      {
      { "研发日用商品~开启超级市场中剩余的所有商品种类！",
       "研发选购商品~开启购物广场中剩余的所有商品种类！",
       "研发生物药品~开启中心医院中剩余的所有商品种类！",
       "研发中外美食~开启美食城中剩余的所有商品种类！",
       "研发世界名车~开启汽车4S店中剩余的所有商品种类！"
      },
      { "研发积分兑换~开启宣传活动中积分兑换活动！",
       "研发电视广告~开启宣传活动中电视广告活动！",
       "研发烹饪大赛~开启宣传活动中烹饪大赛活动！",
       "研发网络宣传~开启宣传活动中网络宣传活动！",
       "研发车展秀~开启宣传活动中车展秀活动！"
      },
      { "研究统计学~研发时间减30%！",
       "研发经济学~~降低5%商品成本！",
       "研发商品营销学~提高商品8%售价！",
       "研发立体仓储设计~增加货物100%存放量！",
       "研发立体式展柜~商品摆放类别增加为2个！",
       "研发旋转式展柜~商品摆放类别增加为3个！"
      }
      };
  /**
   * Four entries aligned with trainingCosts, trainingDurations and trainingDescriptions; the
   * second starts out already researched.
   */
  int [] trainingResearch =
      {
      0, 1, 0, 0
      }; //0为未研发，1为已研发
  int [] trainingCosts =
      {
      1500, 3000, 2500, 2000
      };
  int [] trainingDurations =
      {
      100, 150, 200, 150
      };
  String [] trainingDescriptions =
      {
      "专业人才培训~开启第二种雇用人员！", "职业经理人培训~开启第三种雇用人员！", "人员调配制度~增加雇佣人员50%时间！", "阳光劳保计划~降低雇佣人员20%费用！"
      };
  /*...................................提示.....................................*/
  private String[] messageTexts = 
    {
      "正在施工,请稍后！", //0
      "未开启，不能选择！", //1
      "已经雇佣！", //2
      "金钱不足！", //3
      "该活动已经在进行中！", //4
      "已经达到上限数量！", //5
      "已经研发成功！", //6
      "正在研发中,请稍后！", //7
      "已经建造，不能重复建造！", //8
      "是否真的要拆除？", //9
      "未开启，不能选择,请到《规划设计院》选择对应项目研发成功后，方可开启！", //10
      "未开启，不能选择,请到《科研中心》->《宣传研发》选择对应项目研发成功后，方可开启！", //11
      "未开启，不能选择,请到《科研中心》->《科研技术》选择对应项目研发成功后，方可开启！", //12
      "未开启，不能选择,请到《科研中心》->《商品研发》选择对应项目研发成功后，方可开启！", //13
      "未开启，不能选择,请到《培训学院》选择对应项目研发成功后，方可开启！", //14
      "通过使用2，4，6，8键进行上左右下的对应操作，5键和导航键为确认，右软键为快捷菜单。", //15
      "游戏中进入区域建造后，在金钱条件满足的情况下，点击相应的建筑物后就可以建造该建筑物了。部分建筑物的开启需要在规划设计院中进行研究后才可以开启该选项。", //16
      "点击进入社区管理选项后，点击相应的建筑物后出现选择菜单。选择拆除选项后可以拆除该建筑物。", //17
      "游戏中点击社区管理选项后，会在屏幕中出现一个指向标。玩家可以2，4，6，8键来移动指向标。将指向标移动在某个建筑物后点击5键可以开启管理选项菜单。在住宅楼建筑物上没有管理选项。", //18
      "游戏中每个月末会有财务状况统计，玩家可以点击财务报表统计才看当前的财务状况。", //19
      "游戏中，在屏幕最右上角上会有人气的显示。前一个数字表示当前人气，后一个数字表示最大人气数值上限。我们可以建造住宅式设施来增加人气，人气的提高可以增加社区内消费量", //20
      "无记录！", //21
      "保存成功！", //22
      "请在主菜单中点击方向键移动光标点击“区域建造”选项，点击5键或左软件确定！", //23
      "请点击方向键将光标移动到“住宅楼”选项，点击5键或左软件确定！", //24
      "请建造超级市场！", //25
      "请点击“社区管理”选项，进行设施管理！", //26
      "通过2， 4，6，8或上下左右来移动光标到“超级市场”建筑上，点击确定键进入设施管理菜单。", //27
      "请点击“采购商品”选项！", //28
      "请点击确定键添加商品。", //29
      "请点击“雇佣人员”选项！", //30
      "请点击雇佣一个人。", //31
      "请点击“宣传活动”选项！", //32
      "请点击一个宣传活动。", //33
      "该商品已经上架，请选择其他商品！", //34
      "该院已经有其他项目在研发,请稍后！", //35
      "请点击发传单选项！", //36
      "研发完公寓后才可研发此项！", //37
      "研发完跃层复式后才可研发此项！", //38
      "建造完公寓后才可研发此项！", //39
      "建造完跃层复式后才可研发此项！", //40
      "研发完立体式展柜后才可研发此项！", //41
      "已开启！" //42
    };
  private Image []helpImages;
  /**
   * When true, drawMessage does not count messageTimer down and raises the soft-key bar, so the
   * box stays until a key handler sets the timer to 0.
   */
  boolean isMessageFixed=false;
  /*.........................菜单选择中的指针.....................*/
  private int menuCursor;
  /**
   * Selected help row, 0 to 5, wrapping at both ends.
   */
  private int helpCursor;
  /**
   * True while a help message is up; handleHelpKey then only lets the player dismiss it.
   */
  boolean hasMessage;
  /**
   * Set by showMessageAt and cleared by drawMessage when the message timer runs out.
   */
  boolean messageVisible;
  /**
   * Frames left before a non-fixed message closes; drawMessage sets it to 200.
   */
  int messageTimer;
  /**
   * Next slot of pendingQueue that adjustPending writes to.
   */
  private int queueIndex;
  /**
   * Current width of the message box, grown by drawMessage up to 240.
   */
  private int scrollWidth;
  private int messageIndex;
  int aboutScroll;
  int pendingMoney = 0;
  int tickCount = 0;
  Image [] aboutImages;
  /*........................建筑物状态数据...........................*/
  int [][] monthlyReport = new int[12][8]; //建筑物状态数据
  int [][] shopReport = new int[5][4]; //店铺状态数据
  /**
   * Ten-slot ring written by adjustPending; column 1 is reset to 0 on each write.
   */
  int [][] pendingQueue = new int[10][2]; //排队数据
  int aboutScrollMode;
  Vector aboutLines;
  Image [] quitImages;
  /**
   * Wrapped lines of the current message; null means the next drawMessage call must wrap the text
   * again.
   */
  private Vector wrappedLines;
  /**
   * Number of lines the message box is sized for, at least 2.
   */
  private int lineCount;

  /**
   * Overwritten in the constructor with the device's current date, as are month and day.
   */
  int year = 2011;
  int month = 11;
  int day = 11;

  /**
   * Reduced directly by adjustPending when called with act false.
   */
  int money = 10;
  /**
   * Loads the soft-key frame and button images, then takes the date from the system clock.
   */
  GameMenu()
  {
    // A failed image load is silently ignored, which leaves null entries that drawSoftKeyBar
    // will later draw.
    try
    {
      menuImages = new Image[1];
      menuImages[0] = Image.createImage("/menu/ruanjiankuang.png");
      buttonImages = new Image[4];
      //确认、返回
      buttonImages[0] = Image.createImage("/wenzi/queren.png");
      buttonImages[1] = Image.createImage("/wenzi/fanhui.png");
      buttonImages[2] = Image.createImage("/wenzi/guanbi.png");
      buttonImages[3] = Image.createImage("/wenzi/guyong.png");
    }
    catch (Exception ex)
    {
    }
    Calendar cal = Calendar.getInstance();
    year = cal.get(Calendar.YEAR); //获取年份
    // Calendar.MONTH counts from 0, hence the +1.
    month = cal.get(Calendar.MONTH) + 1; //获取月份
    day = cal.get(Calendar.DAY_OF_MONTH); //获取日期
  }
  /**
   * Fills numberImages with three styles of 13 glyphs: digits 0 to 9 come from files with a
   * zero-padded suffix and glyphs 10 to 12 from the plain number. A failure prints the stack trace
   * and leaves the remaining entries null.
   */
  private void loadNumberImages()
  {
    try
    {
      if (numberImages == null)
        numberImages = new Image[3][13];
      for (int i = 0; i < 10; i++)
      {
        numberImages[0][i] = Image.createImage("/num/sz0" + i + ".png");
        numberImages[1][i] = Image.createImage("/num/szl0" + i + ".png");
        numberImages[2][i] = Image.createImage("/num/szh0" + i + ".png");
      }
      for (int i = 10; i < 13; i++)
      {
        numberImages[0][i] = Image.createImage("/num/sz" + i + ".png");
        numberImages[1][i] = Image.createImage("/num/szl" + i + ".png");
        numberImages[2][i] = Image.createImage("/num/szh" + i + ".png");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  /**
   * Draws num right-aligned so its last digit ends at x, working from the least significant digit;
   * the string form is only used to count digits. For 305: t=1 draws 5 at x, t=10 draws 0 at x-5,
   * t=100 draws 3 at x-10.
   */
  public final void drawNumberRight(Graphics g, int x, int y, int num, int type)
  {
    if (numberImages == null)
      loadNumberImages();
    if (num < 0)
    {
      // A symbol glyph is anchored at its right edge too, so it also ends at x.
      g.drawImage(numberImages[type][Math.abs(num)], x, y, Graphics.TOP | Graphics.RIGHT);
      return;
    }
    int t = 1;
    String tmp = num + "";
    for (int i = 0, len = tmp.length(); i < len; i++)
    {
      g.drawImage(numberImages[type][num / t % 10], x, y, Graphics.TOP | Graphics.RIGHT);
      x -= 5;
      t *= 10;
    }
  }
  
  /**
   * Draws num1 ending at x, glyph 12 starting at x, then num2 starting 6 pixels further right, all
   * in style 0, so the two numbers sit on either side of one fixed point.
   */
  public final void drawLabeledValue(Graphics g, int num1, int num2, int x, int y)
  {
    drawNumberRight(g, x, y, num1, 0);
    drawNumber(g, x, y, -12, 0);
    drawNumber(g, x + 6, y, num2, 0);
  }
  /*...............................面板系统........................................*/
  final void loadFrameImages()
  {
    try
    {
      // Slots 0 to 7 are the frame pieces as drawPanel uses them (corners 0, 2, 5 and 7; top,
      // left, right and bottom edges 1, 3, 4 and 6), and slot 8 is drawn behind the menu titles.
      frameImages = new Image[9];
      for (int i = 0; i < 8; i++)
      {
        frameImages[i] = Image.createImage("/menu/kuang" + (i + 1) + ".png");
      }
      frameImages[8] = Image.createImage("/menu/biaokuang.png");
    }
    catch (Exception ex)
    {
      System.out.println("Load BGImage ERR!");
    }
  }
  
  /**
   * Advances the panel animation by one step and draws the frame centred on x 120 and panelY;
   * callers draw their contents only once isOpen is true and isClosing false.
   */
  public final void drawPanel(Graphics g, int panelWidth, int panelFullHeight)
  {
    if (frameImages == null)
      loadFrameImages();
    /*…………………………………………动画效果…………………………………………*/
    if (isClosing)
    {
      // Closing shrinks the panel by 16 per call; once it reaches 0 the images are released and
      // isOpen is set, which with isClosing still true marks the close as finished.
      if (panelHeight > 0)
      {
        panelHeight -= 16;
      }
      else
      {
        panelHeight = 0;
        // Dropping the images makes the next panel reload them through loadFrameImages.
        frameImages = null;
        isOpen = true;
      }
    }
    else
    {
      // Opening grows by 16 up to panelFullHeight - 16; for a full height of 128 that is 16, 32,
      // ... 112, seven calls.
      if (panelHeight < panelFullHeight - 16)
      {
        panelHeight += 16;
      }
      else
      {
        panelHeight = panelFullHeight - 16;
        isOpen = true;
      }
    }

    if (panelHeight != 0)
    {
      g.setColor(0xffb82f);
      // The clip spans panelFullHeight + 16, leaving room for the edge strips, which are anchored
      // outside the filled rectangle.
      g.setClip(120 - panelWidth / 2, panelY - panelFullHeight / 2 - 8, panelWidth, panelFullHeight + 16);
      g.fillRect(120 - panelWidth / 2, panelY - panelHeight / 2, panelWidth, panelHeight);

      // Edge tiles are 24 pixels wide, so panelWidth / 24 + 1 of them are drawn (six for a width
      // of 120) and the clip trims the overhang; the side strips repeat every 8 pixels the same
      // way.
      for (int j = 0, a = panelWidth / 24; j < a + 1; j++) //画上下边框
      {
        g.drawImage(frameImages[1], 120 - panelWidth / 2 + j * 24, panelY - panelHeight / 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(frameImages[6], 120 - panelWidth / 2 + j * 24, panelY + panelHeight / 2,
                    Graphics.TOP | Graphics.LEFT);
      }
      for (int i = 0, b = panelHeight / 8; i < b + 1; i++)
      {
        g.drawImage(frameImages[3], 120 - panelWidth / 2, panelY - panelHeight / 2 + i * 8,
                    Graphics.TOP | Graphics.LEFT);
        g.drawImage(frameImages[4], 120 + panelWidth / 2, panelY - panelHeight / 2 + i * 8,
                    Graphics.TOP | Graphics.RIGHT);
      }
      //画四个角
      g.setClip(0, 0, 240, 320);
      // Corners are drawn after the clip is reset to the full screen, so they may reach past the
      // clipped area.
      g.drawImage(frameImages[0], 120 - panelWidth / 2, panelY - panelHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(frameImages[2], 120 + panelWidth / 2, panelY - panelHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawImage(frameImages[5], 120 - panelWidth / 2, panelY + panelHeight / 2, Graphics.TOP | Graphics.LEFT);
      g.drawImage(frameImages[7], 120 + panelWidth / 2, panelY + panelHeight / 2, Graphics.TOP | Graphics.RIGHT);
    }
  }
  private Image [] optionImages;
  /*......................................设置菜单...................................*/
  public final void drawOptionMenu(Graphics g)
  {
    // The images are loaded once; a failed load prints a message and leaves the later slots null.
    if (optionImages == null)
    {
      try
      {
        optionImages = new Image[14];
        optionImages[0] = Image.createImage("/wenzi/pop4.png");
        for (int i = 1; i < 6; i++)
          optionImages[i] = Image.createImage("/menu/op" + i + ".png");
        optionImages[6] = Image.createImage("/all/dui.png");
        optionImages[7] = Image.createImage("/all/dui2.png");
        optionImages[8] = Image.createImage("/all/cuo.png");
        optionImages[9] = Image.createImage("/all/cuo2.png");
        optionImages[10] = Image.createImage("/wenzi/kuaijie_02.png");
        optionImages[11] = Image.createImage("/wenzi/kuaijie_24.png");
        optionImages[12] = Image.createImage("/all/jiantou.png");
        optionImages[13] = Image.createImage("/all/jiantou2.png");
      }
      catch (Exception ex)
      {
        System.out.println("Load OPTIONImage ERR!");
      }
    }
    // The panel animates on every call, but the contents appear only once it is fully open and not
    // closing.
    drawPanel(g, 120, 128);
    if (!isOpen || isClosing)
      return;
    g.drawImage(frameImages[8], 120, panelY - panelHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(optionImages[0], 120, panelY - panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffff);
    // Rows are 30 pixels apart from offset 50, so the white highlight follows menuCursor 0
    // (volume) or 1 (info toggle).
    g.fillRect(64, panelY - panelHeight / 2 + 50 + 30 * menuCursor, 112, 13);
    g.drawImage(optionImages[10], 93, panelY - panelHeight / 2 + 50, Graphics.TOP | Graphics.HCENTER);
    // Volume moves in steps of 20 from 0 to 100, giving 0 to 5 bars drawn from optionImages 1 to
    // 5, 6 pixels apart.
    for (int i = 0; i < GameMain.instance.sound.volume / 20; i++)
    {
      g.drawImage(optionImages[i + 1], 132 + i * 6, panelY - panelHeight / 2 + 50 + 13,
                  Graphics.BOTTOM | Graphics.HCENTER);
    }
    // The arrow pair is shown only while the volume row is selected.
    if (menuCursor == 0)
    {
      g.drawImage(optionImages[12], 128, panelY - panelHeight / 2 + 54 + 30 * menuCursor,
                  Graphics.TOP | Graphics.RIGHT);
      g.drawImage(optionImages[13], 162, panelY - panelHeight / 2 + 54 + 30 * menuCursor, Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(optionImages[11], 93, panelY - panelHeight / 2 + 80, Graphics.TOP | Graphics.HCENTER);
    // infoMode is treated as 0 or 1 here: it picks the lit or unlit tick and cross, so any other
    // value reads outside optionImages.
    g.drawImage(optionImages[7 - GameMain.instance.infoMode], 135, panelY - panelHeight / 2 + 80 + 13,
                Graphics.BOTTOM | Graphics.HCENTER);
    g.drawImage(optionImages[8 + GameMain.instance.infoMode], 155, panelY - panelHeight / 2 + 80 + 13,
                Graphics.BOTTOM | Graphics.HCENTER);
  }
  
  public final void handleHelpKey(int key)
  {
    //处理消息框
    if (hasMessage)
    {
      // While a message is open, only -5, KEY_NUM5, -6 and -7 do anything, and each of them closes
      // it.
      if (key == -5 || key == Canvas.KEY_NUM5 || key == -6 || key == -7)
      {
        //隐藏消息并继续游戏
        messageTimer = 0;
        hasMessage = false;
      }
      return;
    }
    switch (key)
    {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        // Help texts are messageTexts entries 15 to 20, one per help row.
        showMessageAt(15 + helpCursor);
        hasMessage = true;
        break;
      case -1:
      case Canvas.KEY_NUM2:
        // From row 0 the cursor wraps to 5, and from 5 the down key wraps it to 0.
        helpCursor = (helpCursor > 0) ? --helpCursor : 5;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        helpCursor = (helpCursor < 5) ? ++helpCursor : 0;
        break;
      case -7:
        // isOpen false stops drawHelpMenu drawing the contents while drawPanel shrinks the panel,
        // and the soft-key bar is lowered with buttons 0 and 1.
        isClosing = true;
        isOpen = false;
        setSoftKeys(true, 0, 1);
        break;
    }
  }
  
  public final void handleSettingsKey(int key)
  {
    switch (key)
    {
      // Both soft keys close the settings panel the same way -7 closes the help panel.
      case -6: //左按钮
      case -7: //关闭,右按钮
        isClosing = true;
        isOpen = false;
        setSoftKeys(true, 0, 1);
        break;
      case -3: //sound
      case Canvas.KEY_NUM4:
        // On row 0 this lowers the volume by 20; on row 1 it flips infoMode between 0 and 1,
        // exactly as the right key does.
        if (menuCursor == 0)
        {
          if (GameMain.instance.sound.volume > 0)
          {
            GameMain.instance.sound.volume -= 20;
            // Reaching 0 stops the music, and the break skips applyVolume.
            if (GameMain.instance.sound.volume == 0)
            {
              GameMain.instance.sound.stopMusic();
              break;
            }
            GameMain.instance.sound.applyVolume();
          }
        }
        else
        {
          if (GameMain.instance.infoMode == 1)
          {
            GameMain.instance.infoMode = 0;
            break;
          }
          GameMain.instance.infoMode = 1;
        }
        break;
      case -4: //sound
      case Canvas.KEY_NUM6:
        if (menuCursor == 0)
        {
          if (GameMain.instance.sound.volume < 100)
          {
            GameMain.instance.sound.volume += 20;
            // Going from 0 to 20 restarts the current track, which was stopped when the volume
            // reached 0.
            if (GameMain.instance.sound.volume == 20)
            {
              GameMain.instance.sound.playMusic(GameMain.instance.sound.
                                           musicId);
            }
            GameMain.instance.sound.applyVolume();
          }
        }
        else
        {
          if (GameMain.instance.infoMode == 1)
          {
            GameMain.instance.infoMode = 0;
            break;
          }
          GameMain.instance.infoMode = 1;
        }
        break;
      case -1:
      case Canvas.KEY_NUM2:
        // The settings menu has two rows: 0 is volume, 1 is the info toggle.
        menuCursor = (menuCursor > 0) ? --menuCursor : 1;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        menuCursor = (menuCursor < 1) ? ++menuCursor : 0;
        break;
    }
  }
  /*........................................帮助菜单......................................................*/
  public final void drawHelpMenu(Graphics g)
  {
    // The panel starts animating before the images load, so the frame begins growing on the first
    // call.
    drawPanel(g, 120, 148);
    if (helpImages == null)
    {
      try
      {
        helpImages = new Image[7];
        helpImages[0] = Image.createImage("/zcd/x4.png");
        for (int i = 0; i < 6; i++)
          helpImages[i + 1] = Image.createImage("/wenzi/bz" + i + ".png");
      }
      catch (Exception ex)
      {
        System.out.println("Load BGImage ERR!");
      }
    }
    // isOpen and isClosing together mean drawPanel has finished closing; the help images are
    // released so the next open reloads them.
    if (isOpen && isClosing)
    {
      helpImages = null;
      return;
    }
    if (!isOpen)
      return;
    g.drawImage(frameImages[8], 120, panelY - panelHeight / 2 - 5, Graphics.TOP | Graphics.HCENTER);
    g.drawImage(helpImages[0], 120, panelY - panelHeight / 2, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffff);
    // Six rows 18 pixels apart from offset 22; the highlight bar uses the same spacing as the
    // labels.
    g.fillRect(64, panelY - panelHeight / 2 + 22 + 18 * helpCursor, 112, 13);
    for (int i = 0; i < 6; i++)
    {
      g.drawImage(helpImages[i + 1], 120, panelY - panelHeight / 2 + 22 + i * 18, Graphics.TOP | Graphics.HCENTER);
    }
  }
  /**
   * Resets scrollWidth so drawMessage grows the box from zero again; the text itself is wrapped on
   * the next drawMessage call.
   */
  public final void showMessageAt(int index)
  {
    scrollWidth = 0;
    messageIndex = index;
    messageVisible = true;
  }
  
  public final void drawMessage(Graphics g)
  {
    // A null wrappedLines marks the first frame of a message: the text is wrapped to 220 pixels,
    // the timer is set to 200 frames, and a fixed message raises the soft-key bar.
    if (wrappedLines == null)
    {
      wrappedLines = TextUtil.wrapText(messageTexts[messageIndex], FontHolder.font, 220, "");
      // A one-line message is still given a box two lines tall.
      if ((lineCount = wrappedLines.size()) == 1)
        lineCount = 2;
      messageTimer = 200;
      if (isMessageFixed)
      {
        setSoftKeys(false, 0, 1);
      }
    }

    // Until the box reaches full width only the empty box is drawn, and scrollWidth grows by 32
    // per frame: 32, 64, ... 224, then 240 after the clamp, eight steps.
    if (drawPanelBox(g, 240, FontHolder.fontHeight * lineCount + 10, scrollWidth))
    {
      g.setColor(149, 84, 98);
      // Lines are stacked fontHeight apart around y 160, the same centre as panelY; with two lines
      // and a fontHeight of 16 the first line starts at 144.
      for (int i = 0; i < wrappedLines.size(); i++)
        g.drawString((String) wrappedLines.elementAt(i), 10, 160 - FontHolder.fontHeight * lineCount / 2 +
                     FontHolder.fontHeight * i, Graphics.TOP | Graphics.LEFT);
      if (!isMessageFixed)
      {
        messageTimer--;
      }
      // When the timer runs out all message flags are cleared and wrappedLines is dropped, so the
      // next message is wrapped afresh.
      if (messageTimer <= 0)
      {
        hasMessage = false;
        isMessageFixed = false;
        messageVisible = false;
        wrappedLines = null;
      }
    }
    else
    {
      if (scrollWidth < 240)
      {
        scrollWidth += 32;
        if (scrollWidth > 240)
          scrollWidth = 240;
      }
    }
  }
  
  /**
   * Draws the same frame as drawPanel at full height h and current width wi, without animating
   * anything. w is the target width, used for the tile count and the return value, which becomes
   * true once wi reaches w.
   */
  public final boolean drawPanelBox(Graphics g, int w, int h, int wi)
  {
    if (frameImages == null)
      loadFrameImages();
    g.setColor(0xffb82f);
    g.setClip(120 - wi / 2, panelY - h / 2 - 8, wi, h + 16);
    g.fillRect(120 - wi / 2, panelY - h / 2, wi, h);

    // The tile count comes from w rather than wi, so there are enough 24-pixel tiles for the final
    // width, and the clip to wi hides the rest.
    for (int j = 0, a = w / 24; j < a + 1; j++) //画上下边框
    {
      g.drawImage(frameImages[1], 120 - wi / 2 + j * 24, panelY - h / 2, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(frameImages[6], 120 - wi / 2 + j * 24, panelY + h / 2, Graphics.TOP | Graphics.LEFT);
    }
    for (int i = 0, b = h / 8; i < b + 1; i++)
    {
      g.drawImage(frameImages[3], 120 - wi / 2, panelY - h / 2 + i * 8, Graphics.TOP | Graphics.LEFT);
      g.drawImage(frameImages[4], 120 + wi / 2, panelY - h / 2 + i * 8, Graphics.TOP | Graphics.RIGHT);
    }
    //画四个角
    g.setClip(0, 0, 240, 320);
    g.drawImage(frameImages[0], 120 - wi / 2, panelY - h / 2, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(frameImages[2], 120 + wi / 2, panelY - h / 2, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawImage(frameImages[5], 120 - wi / 2, panelY + h / 2, Graphics.TOP | Graphics.LEFT);
    g.drawImage(frameImages[7], 120 + wi / 2, panelY + h / 2, Graphics.TOP | Graphics.RIGHT);
    if (wi >= w)
      return true;
    return false;
  }
  
  // act为true时加入排队数据，否则扣减倒计时
  public final void adjustPending(boolean act, int value)
  {
    // With act true the value goes into the next pendingQueue slot, and after slot 9 the index
    // returns to 0, so an eleventh entry overwrites the first. With act false the value is taken
    // straight from money, which can go below zero.
    if (act)
    {
      pendingQueue[queueIndex][0] = value;
      pendingQueue[queueIndex][1] = 0;
      if (++queueIndex > pendingQueue.length - 1)
      {
        queueIndex = 0;
      }
    }
    else
    {
      money -= value;
    }
  }
  
}

/*
 * Collects the string keys used by the data archiving forms: identifiers of forms and entities,
 * keys of toolbars, lists and other controls on them, and field keys of each form, grouped under
 * one name prefix per form. Besides keys it holds one table name, three prefixes ending in an
 * underscore, a fully qualified task class name and a task definition id. Many constants in
 * different groups share one value, such as number, status, masterid or toolbarap, so a value only
 * has meaning together with the form it is used on. Nothing here holds state or runs code.
 */
package kd.bos.archive.api;

/**
 * Every field is implicitly public, static and final, and since each is set from a string literal
 * it is a compile-time constant that the Java compiler copies into each class that uses it; after
 * a value changes, every dependent class must be recompiled or it keeps the old text. Equal values
 * such as CONFIG_NUMBER, ARCHI_BILLSET_NUMBER and ARCHIVE_SCHEMA_NUMBER are the same interned
 * string, so swapping one constant for another behaves identically, while editing one of them
 * changes only the code that reads that constant.
 */
public interface ArchiveApiConstant {
    // 归档对象配置单标识
    String CONFIG_FORM = "bos_cbs_archi_config";

    // 高级设置Ap,配置单
    String CONFIG_FORM_ADVCONAP = "advconap";

    // 归档对象配置表单-列表ToolBar
    String CONFIG_LIST_TOOLBAR = "toolbarap";

    // 归档对象配置表单-表单ToolBar
    String CONFIG_FORM_TOOLBAR = "_toolbar_";

    // 高级设置Ap,表单
    String CONFIG_FORM_TB_MAIN = "tbmain";

    // 高级设置，已配置列表
    String CONFIG_BILL_LIST = "billlistap";

    // 数组
    String CONFIG_FORM_ENTRY = "entryentity";

    // 配置单字段key
    // 单据id
    String CONFIG_ID = "id";

    // 主库id
    String CONFIG_MASTER = "masterid";

    // 过滤条件
    String CONFIG_CONDITION = "condition";

    // 过滤条件描述
    String CONFIG_CONDITION_DESC = "conditiondesc";

    // 业务对象
    String CONFIG_BILL_SET = "billset";

    // 实体编码
    String CONFIG_ENTITY_NUMBER = "entitynumber";

    // 编码
    String CONFIG_NUMBER = "number";

    // 名称
    String CONFIG_NAME = "name";

    // 同步基础资料
    String CONFIG_SYNC_BD = "syncbasedata";

    // 数据归档配置
    String CONFIG_GROUP = "group";

    // 归档库
    String CONFIG_LIBRARY = "archiveroute";

    /**
     * Enable flag of the archive object config form; ARCHI_DATABASE_ENABLE, ARCHIVE_SCHEMA_ENABLE
     * and ARCHIVE_GROUP_RULE_ENABLE use the same value enable, while CONFIG_STATUS below is a
     * separate key, so the enable flag and the document status are two fields.
     */
    String CONFIG_ENABLE = "enable";

    // 配置单状态
    String CONFIG_STATUS = "status";

    // 条件类型
    String CONFIG_CONDITION_TYPE = "conditiontype";

    // 归档方案
    String CONFIG_ARCHIVE_PLUGIN = "archiveplugin";

    // 移动类型 (复制移动)
    String CONFIG_MOVING_TYPE = "movingtype";

    // 筛选类型
    String CONFIG_FILTER_TYPE = "filtertype";

    // 修改人
    String CONFIG_MODIFIER = "modifier";

    // 修改时间
    String CONFIG_MODIFY_TIME = "modifytime";

    // 备注
    String CONFIG_MARK = "remark";

    // 创建人
    String CONFIG_CREATOR = "creator";

    // 创建时间
    String CONFIG_CREATE_TIME = "createtime";

    // 数组Key
    // 基础资料编码
    String CONFIG_ENTRY_BD_NUMBER = "bdnumber";

    // 基础资料名称
    String CONFIG_ENTRY_BD_NAME = "bdname";

    // 基础资料标识
    String CONFIG_ENTRY_BD = "bd";

    // 自定义
    String CONFIG_ENTRY_BD_CUSTOM = "custom";

    // 时间属性
    String CONFIG_ENTRY_BD_TIME_ATTR = "timeattr";

    /**
     * Value rowIndex is in camel case, unlike the lower-case entry field keys around it;
     * String.equals is case-sensitive, so a lower-case spelling such as rowindex would not match
     * it.
     */
    String CONFIG_ENTRY_ROW_INDEX = "rowIndex";

    // 高级设置去除多tab
    String CONFIG_LIST_TB_NEW = "tblnew";

    /**
     * No other constant here shares the value flexpanel_treebtn, nor tblnew above it, so a change
     * to either affects only the code that reads these two constants.
     */
    String CONFIG_LIST_TREE_BTN_FLEX = "flexpanel_treebtn";

    // 条件配置
    String CONDITION_FORM = "bos_cbs_archi_condition";

    // 条件菜单_确认
    String CONDITION_FORM_BTN_OK = "btn_ok";

    // 条件配置FilterGrid
    String CONDITION_FORM_GRID = "filtergridap";

    // 高级过滤器
    String CONDITION_FORM_FLEX_FILTER = "flexfilter";
    // 填充面板
    String CONDITION_FORM_FLEX_CUSTOM = "flexcustom";

    // 归档计划标识
    String ARCHIVE_SCHEDULE_FORM = "bos_cbs_archi_schedule";

    // 归档计划ToolBar标识
    String ARCHIVE_SCHEDULE_FORM_TOOL_BAR_AP = "toolbarap";

    // 归档计划表单ToolBar标识
    String ARCHIVE_SCHEDULE_LIST_TOOL_BAR = "_toolbar_";

    // 归档计划Id
    String ARCHIVE_SCHEDULE_ID = "id";

    // 归档计划编码
    String ARCHIVE_SCHEDULE_NUMBER = "number";

    // 归档周期(cron表达式)
    String ARCHIVE_SCHEDULE_CRON_EXPR = "cronexpr";

    // 归档配置
    String ARCHIVE_SCHEDULE_CONFIG = "config";

    // 开始时间
    String ARCHIVE_SCHEDULE_START_TIME = "starttime";

    // 结束时间
    String ARCHIVE_SCHEDULE_END_TIME = "endtime";

    // 数组
    String ARCHIVE_SCHEDULE_ENTRY = "entryentity";

    // 主库id
    String ARCHIVE_SCHEDULE_MASTER_ID = "masterid";

    // 周期描述
    String ARCHIVE_SCHEDULE_CYCLE_INFO = "cycleinfo";

    // 归档计划描述
    String ARCHIVE_SCHEDULE_DESC = "description";

    // 参数表单ToolBar
    String PARAMETER_FORM_TOOLBAR_AP = "toolbarap";

    // 系统参数 是否启用数据归档
    String PARAMETER_IS_ARCHIVE_ENABLE = "is_archive_enable";

    // 归档计划(移动)
    String PLAN_ARCHIVE_FORM = "bos_cbs_archi_plan";

    // 归档计划多表头AP
    String PLAN_ARCHIVE_TB = "tbmain";

    // 归档库路由
    String PLAN_ARCHIVE_ROUTE = "archiveroute";

    // 逻辑后缀(年)
    String PLAN_LOGIC_SUFFIX = "logicsuffix";

    // 状态（单据状态）
    String PLAN_STATUS = "status";
    

    // 数据归档清单
    String ARCHIVE_ENTITY_FORM = "bos_cbs_archi_entity";

    // 数据归档清单-ToolBar
    String ARCHIVE_ENTITY_LIST_TOOL_BAR = "_toolbar_";

    // 列表AP
    String ARCHIVE_ENTITY_LIST_BILL_LIST_AP = "billlistap";

    // 基础资料清单
    String ARCHIVE_BASE_DATA_FORM = "bos_cbs_archi_basedata";

    // 基础资料清单-列表AP
    String ARCHIVE_BASE_DATA_LIST_BILL_LIST_AP = "billlistap";

    // 归档业务对象管理
    String ARCHI_BILLSET = "bos_cbs_archi_billset";

    // 业务对象
    String ARCHI_MAINENTITY = "bos_entityobject";

    // 业务对象配置
    String ARCHI_BILLADD = "bos_cbs_archi_billadd";

    // 确认按钮
    String ARCHI_BILLSET_BTN_ENSURE = "btn_ensure";

    // 表单ToolBar
    String ARCHI_BILLSET_FORM_TOOLBARAP = "toolbarap";

    // 业务实体
    String ARCHI_BILLSET_ENTITY_NUM = "entitynumber";

    // 标识
    String ARCHI_BILLSET_NUMBER = "number";

    // 名称
    String ARCHI_BILLSET_NAME = "name";

    // 是否归档
    String ARCHI_BILLSET_ISSTORE = "is_store";

    // 是否清理
    String ARCHI_BILLSET_ISCLEAN = "is_clean";

    // 创建时间
    String ARCHI_BILLSET_CREATE_TIME = "createtime";

    // 删除
    String ARCHI_BILLSET_DELETE = "delete";

    // 归档操作日志
    String ARCHI_OPERATE_LOG = "bos_cbs_archi_billlog";

    // 用户名
    String ARCHI_OPERATE_USERNAME = "username";

    // 业务实例编码
    String ARCHI_OPERATE_NUMBER = "number";

    // 操作名称
    String ARCHI_OPERATE_OPNAME = "opname";

    // 描述
    String ARCHI_OPERATE_OPDESC = "opdesc";

    // 日期
    String ARCHI_OPERATE_OPDATE = "opdate";

    // 归档库配置
    String ARCHI_DATABASE_FORM = "bos_cbs_archi_database";

    // 主表AP
    String ARCHI_DATABASE_TB_MAIN = "tbmain";

    // 主键
    String ARCHI_DATABASE_ID = "id";

    // 编号
    String ARCHI_DATABASE_NUMBER = "number";

    // 名称
    String ARCHI_DATABASE_NAME = "name";

    // 数据库类型
    String ARCHI_DATABASE_DATABASETYPE = "database_type";

    // 数据库
    String ARCHI_DATABASE_DATABASE = "database";

    // 分组
    String ARCHI_DATABASE_GROUP = "group";

    // 归档库路由
    String ARCHI_DATABASE_ARCHIVE_ROUTE = "archiveroute";

    // 逻辑后缀
    String ARCHI_DATABASE_LOGIC_SUFFIX = "logicsuffix";

    // 单据状态
    String ARCHI_DATABASE_STATUS = "status";

    // 是否启用
    String ARCHI_DATABASE_ENABLE = "enable";

    // 创建人
    String ARCHI_DATABASE_CREATOR = "creator";

    // 创建时间
    String ARCHI_DATABASE_CREATE_TIME = "createtime";

    // 修改人
    String ARCHI_DATABASE_MODIFIER = "modifier";

    // 修改时间
    String ARCHI_DATABASE_MODIFY_TIME = "modifytime";

    // 主库ID
    String ARCHI_DATABASE_MASTER = "masterid";

    // 归档计划--选择时间周期表单
    String ARCHIVE_CYCLE_FORM = "bos_cbs_archi_cycle";

    // 选择时间周期表单-取消 按钮 ID
    String ARCHIVE_CYCLE_BTN_CANCEL = "btn_cancel";

    // 选择时间周期表单-确定 按钮 ID
    String ARCHIVE_CYCLE_BTN_OK = "btn_ok";

    // 数据归档调度明细
    String ARCHIVE_SCH_DETAIL_FORM = "bos_cbs_archi_sch_detail";

    // 数据归档调度明细-AP
    String ARCHIVE_SCH_DETAIL_BILLAP = "billlistap";

    // 跨库信息
    String ARCHIVE_CROSS_INFO = "bos_cbs_archi_cross_info";

    // id
    String ARCHIVE_CROSS_INFO_ID = "id";

    // 列表AP
    String ARCHIVE_CROSS_INFO_BILLAP = "billlistap";

    // 清理状态
    String ARCHIVE_CROSS_INFO_CLEAN_STATUS = "cleanstatus";

    // 任务ID
    String ARCHIVE_CROSS_INFO_TASK_ID = "taskid";

    // 实体编码
    String ARCHIVE_CROSS_INFO_ENTITY = "entitynumber";

    // 归档库路由
    String ARCHIVE_CROSS_INFO_AR_ROUTE = "archiveroute";

    // 任务类型
    String ARCHIVE_CROSS_INFO_TASK_TYPE = "tasktype";

    // 主表
    String ARCHIVE_CROSS_INFO_MAIN_TABLE = "t_cbs_archi_cross_info";

    // 归档后备份
    String ARCHIVE_TABLE_BAK = "bos_cbs_archi_tbbak";

    // 归档后备份列表AP
    String ARCHIVE_TABLE_BAK_BILLAP = "billlistap";

    // 执行方案配置，标识
    String ARCHIVE_SCHEMA_FORM = "bos_cbs_archi_schema";

    // 编码
    String ARCHIVE_SCHEMA_NUMBER = "number";

    // 名称
    String ARCHIVE_SCHEMA_NAME = "name";

    // 执行人
    String ARCHIVE_SCHEMA_EXECUTOR = "executor";

    // 执行计划
    String ARCHIVE_SCHEMA_EXEC_PLAN = "execplan";

    // 调度计划id
    String ARCHIVE_SCHEMA_SHCEDULE_PLAN_ID = "scheduleplanid";

    // 结束时间
    String ARCHIVE_SCHEMA_ENDTIME = "endtime";

    // 移动类型
    String ARCHIVE_SCHEMA_MOVINGTYPE = "movingtype";

    /**
     * Together with ARCHIVE_SCHEMA_CREATOR, ARCHIVE_SCHEMA_CREATETIME and
     * ARCHIVE_SCHEMA_MODIFYTIME, this uses the same four audit values as CONFIG_CREATOR,
     * CONFIG_CREATE_TIME, CONFIG_MODIFIER and CONFIG_MODIFY_TIME and as the matching
     * ARCHI_DATABASE keys.
     */
    String ARCHIVE_SCHEMA_MODIFIER = "modifier";

    // 创建时间
    String ARCHIVE_SCHEMA_CREATETIME = "createtime";

    /**
     * Last-modified time of the execution schema, a field apart from ARCHIVE_SCHEMA_ENDTIME;
     * modifytime is shared with the config and archive database forms, while endtime is shared
     * with ARCHIVE_SCHEDULE_END_TIME.
     */
    String ARCHIVE_SCHEMA_MODIFYTIME = "modifytime";

    // 主库id
    String ARCHIVE_SCHEMA_MASTER = "masterid";

    // 数据归档调度id
    String ARCHIVE_SCHEMA_ID = "id";

    // 单据状态
    String ARCHIVE_SCHEMA_STATUS = "status";

    // 创建人
    String ARCHIVE_SCHEMA_CREATOR = "creator";

    // 启用状态
    String ARCHIVE_SCHEMA_ENABLE = "enable";

    // 归档对象分录
    String ARCHIVE_SCHEMA_ENTRY = "entryentity";

    // 归档对象配置
    String ARCHIVE_SCHEMA_ENTRY_CONFIG = "config";

    // 序号
    String ARCHIVE_SCHEMA_ENTRY_SEQ = "seq";

    // 数据归档配置
    String ARCHIVE_GROUP_RULE = "bos_cbs_archi_group_rule";

    // ID
    String ARCHIVE_GROUP_RULE_ID = "id";

    // 归档配置分组编码
    String ARCHIVE_GROUP_RULE_NUMBER = "number";

    // 名称
    String ARCHIVE_GROUP_RULE_NAME = "name";

    // 层级
    String ARCHIVE_GROUP_RULE_LEVEL = "level";

    // 是否末级
    String ARCHIVE_GROUP_RULE_LEAF = "isleaf";

    // 单据状态
    String ARCHIVE_GROUP_RULE_STATUS = "status";

    // 创建人
    String ARCHIVE_GROUP_RULE_CREATOR = "creator";

    // 修改人
    String ARCHIVE_GROUP_RULE_MODIFIER = "modifier";

    // 是否启用
    String ARCHIVE_GROUP_RULE_ENABLE = "enable";

    // 主库ID
    String ARCHIVE_GROUP_RULE_MASTER = "masterid";

    // 长编码
    String ARCHIVE_GROUP_RULE_LONG_NUM = "longnumber";

    /**
     * Key preset of the group rule form; like isleaf it appears in no other group, whereas level
     * and longnumber are shared with the cascade tree keys further down.
     */
    String ARCHIVE_GROUP_RULE_PRESET = "preset";

    // 归档反查页面
    String ARCHIVE_REVERSE_FORM = "bos_cbs_archi_reverse";

    // 归档配置清单-索引
    // 实体名称
    String ARCHIVE_INDEX_ENTITY_NAME = "bos_cbs_archi_index";

    // 业务实体
    String ARCHIVE_INDEX_BILL_SET = "billset";

    // 实体编码
    String ARCHIVE_INDEX_ENTITY_NUMBER = "entitynumber";

    // 索引字段
    String ARCHIVE_INDEX_INDICES_FIELDS = "indicesfields";

    // 删除
    String ARCHIVE_INDEX_BTN_DELETE = "delete";

    // 归档级联对象维护
    // 实体名称
    String ARCHIVE_CASCADE_ENTITY_NAME = "bos_cbs_archi_cascade";

    // 业务实体
    String ARCHIVE_CASCADE_BILL_SET = "billset";

    // 实体编码
    String ARCHIVE_CASCADE_ENTITY_NUMBER = "entitynumber";

    // 父级
    String ARCHIVE_CASCADE_PARENT = "parent";

    // 父级业务实体编码
    String ARCHIVE_CASCADE_PARENT_NUMBER = "parentnumber";

    // 关联字段
    String ARCHIVE_CASCADE_JOIN_FIELD = "joinfield";

    // 删除
    String ARCHIVE_CASCADE_BTN_DELETE = "delete";

    // 新增
    String ARCHIVE_CASCADE_BTN_NEW = "new";

    // 级联对象工具栏
    String ARCHIVE_CASCADE_TOOLBAR = "toolbarap";

    // 级联对象树-业务实体编码
    String ARCHIVE_CASCADE_NUMBER = "number";

    // 级联对象树-业务实体名称
    String ARCHIVE_CASCADE_NAME = "name";

    // 级联对象树-层级
    String ARCHIVE_CASCADE_LEVEL = "level";

    /**
     * Value currentNodeId is the only camel-case value in the cascade group, where the tree keys
     * number, name, level and longnumber are all lower case; because String.equals is
     * case-sensitive, the exact spelling matters wherever it is compared.
     */
    String ARCHIVE_CASCADE_CURRENT_NODE_ID = "currentNodeId";

    // 级联对象树-业务实体长编码
    String ARCHIVE_CASCADE_LONG_NUMBER = "longnumber";

    // 归档索引字段选择
    // 实体名称
    String ARCHIVE_FIELD_ENTITY_NAME = "bos_cbs_archi_fields";

    // 分录
    String ARCHIVE_FIELD_ENTRY_ENTITY = "entryentity";

    // 实体编码
    String ARCHIVE_FIELD_ENTITY_NUMBER = "entitynumber";

    // 确定
    String ARCHIVE_FIELD_BTN_OK = "btnok";

    // 选择字段分录
    String ARCHIVE_FIELD_SELECTED_FIELDS = "fields";

    // 复选框
    String ARCHIVE_FIELD_CHOOSE = "fieldchoose";

    // 字段编码
    String ARCHIVE_FIELD_NUMBER = "fieldnumber";

    // 字段名称
    String ARCHIVE_FIELD_NAME = "fieldname";

    // 是否多选字段
    String ARCHIVE_FIELD_IS_MULTI = "ismulti";

    /**
     * Same string as CONFIG_NUMBER, ARCHIVE_SCHEDULE_NUMBER and the other number keys, so each of
     * them names the same field key and only the object it is applied to differs.
     */
    String DYNAMIC_USER_NUMBER = "number";

    // 调度模块
    // 调度表单
    String SCH_SCHEDULE_FORM = "sch_schedule";

    // 主键
    String SCH_SCHEDULE_ID = "id";

    // 归档调度前缀
    String SCH_ARCHIVE_PREFIX = "ARCHIVE_SCH_";
    
    // 清理调度前缀
    String SCH_ARCHIVE_CLEAN_PREFIX = "ARCHIVE_CLN_";
    
    //归档api调用前缀
    String SCH_ARCHIVE_API_PREFIX = "ARCHIVE_SCHAPI_";

    // 任务类名
    String SCH_TASK_CLASS_NAME = "kd.bos.cbs.plugin.archive.task.ArchiveTask";

    // 任务定义id
    String SCH_TASK_DEFINE_ID = "2145XJVI2N49";

    // 归档数据清理
    String ARCHIVE_CLEAN_FORM = "bos_cbs_archi_clean";

    // 归档数据清理调度表单
    String ARCHIVE_CLEAN_SCHEDULE_FORM = "bos_cbs_archi_schema_clr";

    // 归档任务表单
    String ARCHIVE_TASK_FORM = "bos_cbs_archi_task";

    // 任务id
    String ARCHIVE_TASK_ID = "id";

    // 配置单id
    String ARCHIVE_TASK_CONFIG_ID = "configid";

    // 任务状态
    String ARCHIVE_TASK_STATUS = "taskstatus";

    // 归档实体
    String ARCHIVE_TASK_ENTITY_NUMBER = "entitynumber";
}

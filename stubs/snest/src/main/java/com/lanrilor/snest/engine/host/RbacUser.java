/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.host;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

/** Host model rbac_user: users as plain records. */
@SDK.Model(name = "rbac_user", displayName = "用户", type = SDK.Model.ModelType.Buss)
public class RbacUser extends Model {
    static Property login = Property.String().displayName("账号").isDbIndex();
    static Property name = Property.String().displayName("姓名");
    static Property email = Property.String().displayName("邮箱");
    static Property mobile = Property.String().displayName("手机");
    static Property password = Property.String().displayName("密码");
    static Property tenant_id = Property.String().displayName("租户").isDbIndex();
    static Property role_ids = Property.List().displayName("角色");
    static Property token = Property.String().displayName("令牌");

    /** True when a user of that login has that password. */
    public boolean checkCredentials(RecordSet rs, String login, String password) {
        return rs.count(Filter.AND(Filter.equal("login", login), Filter.equal("password", password))) > 0;
    }

    /** The check the apps call on the user's record: throws unless that user has that login and password. */
    public boolean checkCredentials(RecordSet rs, String id, String login, String password, java.util.Map<String, Object> context) {
        if (rs.count(Filter.AND(Filter.equal("id", id), Filter.equal("login", login), Filter.equal("password", password))) == 0) {
            throw new com.lanrilor.snest.engine.exception.UserException("用户名或密码错误");
        }
        return true;
    }
}

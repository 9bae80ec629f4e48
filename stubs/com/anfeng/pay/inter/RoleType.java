// Stand-in for the AnFeng SDK's role event types. See README.
package com.anfeng.pay.inter;

public enum RoleType {
    ENTER_GAME, CREATE_ROLE, ROLE_LEVELUP
}

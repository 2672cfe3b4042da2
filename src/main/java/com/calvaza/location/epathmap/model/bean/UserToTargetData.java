package com.calvaza.location.epathmap.model.bean;

public class UserToTargetData extends com.quarovia.location.ipsmap.model.bean.UserToTargetData {
}

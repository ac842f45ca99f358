/*
 * Empty open base class that database entities such as AlarmDbEntity extend.
 */
package com.telvanex.commonservice.model.database

open class BaseDbEntity()

/*
 * Declares an empty class with no fields, constructor or methods.
 */
package com.elmelin.advert.bean

class GetTikuByUserBean

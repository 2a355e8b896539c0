package com.ixdara.bulbul.activity

import java.util.ArrayList

class Person(var name: String, var id: Int) {

    /**
     * Computed once from the initial name, so "ab" gives "abtest.com", unless the three-argument
     * constructor gives an email, which replaces it.
     */
    var email: String = "${this.name}test.com"

    constructor(name: String, id: Int, email: String) : this(name, id) { this.email = email }

    fun main(args: ArrayList<String>) {
        val person = Person("Alex", 6)
        println("${person.name} has unique_id ${person.id} and email ${person.email}")
    }
}

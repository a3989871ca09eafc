/*
 * Holds the name and amount for a new order; validation needs a non-blank name and an amount of at
 * least 1, and each message is just the field's name.
 */
package com.fennotix.mirror.example.web;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

/**
 * Bound from the query string by @RequestParamObject.
 */
@Getter
@Setter
public class OrderForm {
    @NotBlank(message = "name")
    private String name;
    @NotNull(message = "amount")
    @Min(value = 1, message = "amount")
    private Integer amount;
}

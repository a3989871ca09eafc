/*
 * SpringMvcContract whose constructor hands the given parameter processors and conversion service
 * to the parent unchanged. Feign clients built with this contract therefore understand whatever
 * annotations those processors declare.
 */
package com.fennotix.mirror.basic.web.feign.contract;

import java.util.List;

import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.core.convert.ConversionService;

/**
 * Spring MVC contract with the project's parameter processors, @RequestParamObject among them.
 */
public class CommonSpringMvcContract extends SpringMvcContract {

    public CommonSpringMvcContract(List<AnnotatedParameterProcessor> annotatedParameterProcessors,
                                   ConversionService conversionService) {
        super(annotatedParameterProcessors, conversionService);
    }
}

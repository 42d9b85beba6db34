package ${apiControllerPackage};

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * ${Entity} 列表页面
 */
@Controller
@RequestMapping("/${entityAlias}")
public class ${Entity}PageController {

	@GetMapping("/list")
	public String list() {
		return "${entityAlias}/list";
	}

}

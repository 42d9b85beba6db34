package ${apiControllerPackage};

import ${entityPackage}.${Entity}${entitySuffix};
import ${entityQueryPackage}.${Entity}Query;
import ${serviceApiPackage}.${Entity}Service;
import com.github.welrarex.sword.domain.QueryResult;
import com.github.welrarex.sword.domain.ResultDO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ${entity_table_desc} 接口
 */
@RestController
@RequestMapping("/api/${entityAlias}")
public class ${Entity}Controller {

	@Autowired
	private ${Entity}Service ${entity}Service;

	@GetMapping("/list")
	public ResultDO<QueryResult<${Entity}${entitySuffix}>> list(${Entity}Query query) {
		return ResultDO.success(${entity}Service.queryPage(query));
	}

	@GetMapping("/get")
	public ResultDO<${Entity}${entitySuffix}> get(@RequestParam("id") ${pkClass} id) {
		return ResultDO.success(${entity}Service.getById(id));
	}

	@PostMapping("/save")
	public ResultDO<Boolean> save(@RequestBody ${Entity}${entitySuffix} ${entity}) {
		return ResultDO.result(${entity}Service.save(${entity}), "保存失败");
	}

	@PostMapping("/delete")
	public ResultDO<Boolean> delete(@RequestParam("id") ${pkClass} id) {
		return ResultDO.result(${entity}Service.deleteById(id), "删除失败");
	}

}

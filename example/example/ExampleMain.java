/*
 * Registers a PersonTool with the platform's Tool registry, then runs it once per command-line
 * argument and prints each result as JSON.
 */
package example;

import com.fy.wetoband.tool.manager.Tool;

import net.sf.json.JSONObject;

/**
 * 示例: 以平台替身注册并运行工具, 每个命令行参数运行一次, 如 save:Alice list
 */
public class ExampleMain {

	public static void main(String[] args) {
		Tool tool = new PersonTool();
		Tool.register(1L, "person", "", tool);
		for (String param : args) {
			System.out.println(param + " -> " + JSONObject.fromObject(tool.run(param)));
		}
	}
}

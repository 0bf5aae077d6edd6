/*
 * Entity mapped to the example_person table. The id field is the primary key, and both fields map
 * to columns of the same name.
 */
package example;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 示例实体
 */
@Table(name = "example_person")
public class Person {

	@Id
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

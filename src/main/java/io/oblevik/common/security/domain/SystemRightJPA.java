/*
 * Persists a named system right with an upper-cased unique code, an optional description and a
 * creation timestamp filled in on first save. Its roles are loaded eagerly from the inverse side
 * of a many-to-many relation.
 */
package io.oblevik.common.security.domain;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class SystemRightJPA extends BaseEntity {

	public static final int MAX_DESCRIPTION_LENGTH = 255;

	@Id
	@SequenceGenerator(name = "systemrightjpa_id_generator", sequenceName = "SEQ_SYSTEM_RIGHT_JPA")
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "systemrightjpa_id_generator")
	private int id;

	@Column(nullable = false, unique = true)
	@NotEmpty
	private String code;

	@Column
	private String description;

	@NotNull
	private Date createDate;

	/**
	 * The mappedBy makes SystemRoleJPA's rights collection the owning side, so only changes made
	 * there are written to the join table.
	 */
	@ManyToMany(mappedBy = "rights", fetch = FetchType.EAGER)
	private Set<SystemRoleJPA> roles = new HashSet<>();

	@PrePersist
	public void create() {
		// Runs just before the first insert and replaces any createDate set earlier, which is what
		// satisfies the NotNull constraint.
		createDate = new Date();
	}

	public void setCode(String code) {
		// For example, "admin_read" is stored as "ADMIN_READ"; a null code throws
		// NullPointerException.
		this.code = code.toUpperCase();
	}

	public void addRole(SystemRoleJPA roleJPA) {
		// Updates only this in-memory set; the role's own rights collection is left unchanged, and
		// that collection decides what is persisted.
		roles.add(roleJPA);
	}

	@Override
	public String toString() {
		// Leaves out roles, so printing does not walk the eager role collection.
		return "SystemRightJPA [ id=" + id + ", code=" + code + ", description=" + description + ", createDate="
				+ createDate + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SystemRightJPA rightJPA = (SystemRightJPA) o;
		// Equality rests only on id, so instances not yet persisted all hold 0 and compare equal
		// to each other.
		return id == rightJPA.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
